// Stand-in for Sable, written for this project's callers: a sub-level's plot, a square of SIZE x SIZE
// chunks of the host level, far out in plot space, that holds the sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class LevelPlot {
    /** Plot space starts at this chunk x; plot i starts SPACING chunks after plot i - 1. */
    public static final int START = 1_250_000;
    public static final int SIZE = 4;
    public static final int SPACING = 8;

    private final Level level;
    private final SubLevel subLevel;
    public final int index;

    public LevelPlot(Level level, SubLevel subLevel, int index) {
        this.level = level;
        this.subLevel = subLevel;
        this.index = index;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public ChunkPos origin() {
        return new ChunkPos(START + index * SPACING, 0);
    }

    public boolean contains(ChunkPos pos) {
        return pos.x >= origin().x && pos.x < origin().x + SIZE && pos.z >= 0 && pos.z < SIZE;
    }

    /** The plot's chunks the host level has loaded. */
    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> chunks = new ArrayList<>();
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(origin().x + x, z);
                if (chunk != null) chunks.add(new PlotChunkHolder(chunk));
            }
        }
        return chunks;
    }

    /** The box of the plot's blocks other than air, or null when it holds none. */
    public BoundingBox3ic getBoundingBox() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (PlotChunkHolder holder : getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            for (int i = 0; i < chunk.getSectionsCount(); i++) {
                LevelChunkSection section = chunk.getSection(i);
                if (section.hasOnlyAir()) continue;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            if (section.getBlockState(x, y, z).isAir()) continue;
                            int bx = chunk.getPos().getMinBlockX() + x, by = (chunk.getSectionYFromSectionIndex(i) << 4) + y;
                            int bz = chunk.getPos().getMinBlockZ() + z;
                            minX = Math.min(minX, bx);
                            minY = Math.min(minY, by);
                            minZ = Math.min(minZ, bz);
                            maxX = Math.max(maxX, bx);
                            maxY = Math.max(maxY, by);
                            maxZ = Math.max(maxZ, bz);
                        }
                    }
                }
            }
        }
        return minX > maxX ? null : new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

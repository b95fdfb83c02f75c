// Stand-in for Minecraft's LevelChunk, written for this project's callers: a 16-wide column of
// sections holding a level's block states, block entities and biomes. New sections are air and
// plains, as the game fills them.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        Holder<Biome> plains = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(plains);
        }
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public FullChunkStatus getFullStatus() {
        return FullChunkStatus.FULL;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getSectionYFromSectionIndex(int index) {
        return getLevel().getSectionYFromSectionIndex(index);
    }

    public int getSectionIndex(int y) {
        return level.getSectionIndex(y);
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * The state it replaced, or null when the state was already there. A block entity whose block
     * is replaced by another block goes with it. The level's light engine is told of the change.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        LevelChunkSection section = sections[getSectionIndex(pos.getY())];
        BlockState old = section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) {
            return null;
        }
        level.getLightEngine().checkBlock(pos);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos.immutable());
            if (!level.isClientSide) state.onPlace(level, pos, old, moved);
        }
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    /** The height of the highest block of the column (chunk-local X, Z) that counts for the map, or one below the build range. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            cursor.set(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
            if (type.isOpaque().test(getBlockState(cursor))) {
                return y;
            }
        }
        return level.getMinBuildHeight() - 1;
    }

    /** Quart coordinates of the level. */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return sections[getSectionIndex(qy << 2)].getNoiseBiome(qx & 3, qy & 3, qz & 3);
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return new ChunkSkyLightSources(this);
    }

    /** Light is worked out by the level's light engine, whole chunks at a time, so it counts as correct. */
    public boolean isLightCorrect() {
        return true;
    }

    /** Sky light sources are read from the blocks when asked for, so there is nothing to prepare. */
    public void initializeLightSources() {
    }
}

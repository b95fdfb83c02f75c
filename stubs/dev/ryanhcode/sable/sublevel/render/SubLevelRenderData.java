// Stand-in for Sable, written for this project's callers: a client sub-level's section meshes, built
// as the game's section renderer builds a level's: a section marked to be built again (kept until
// taken) is built at the next frame, each of its blocks drawn with the packed light LevelRenderer
// gives it, its top face with the light above it as the game's flat lighting does (kept, by block, until
// the section is built again).
package dev.ryanhcode.sable.sublevel.render;

import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

public final class SubLevelRenderData {
    private final Set<Long> dirty = new HashSet<>();
    private final Map<Long, Map<BlockPos, Integer>> sections = new TreeMap<>();
    private int built;

    public void setDirty(int x, int y, int z, boolean important) {
        dirty.add(SectionPos.asLong(x, y, z));
    }

    public Set<Long> takeDirty() {
        Set<Long> taken = new HashSet<>(dirty);
        dirty.clear();
        return taken;
    }

    /** The sections marked since the last frame built again from the level's blocks, each block with its top face's light. */
    public void build(ClientLevel level) {
        for (long section : takeDirty()) {
            Map<BlockPos, Integer> light = new LinkedHashMap<>();
            BlockPos min = SectionPos.of(SectionPos.x(section), SectionPos.y(section), SectionPos.z(section)).origin();
            for (BlockPos at : BlockPos.betweenClosed(min, min.offset(15, 15, 15))) {
                BlockState state = level.getBlockState(at);
                if (!state.isAir()) light.put(at.immutable(), LevelRenderer.getLightColor(level, state, at.above()));
            }
            if (light.isEmpty()) sections.remove(section);
            else sections.put(section, light);
            built++;
        }
    }

    /** Each block of the sections built, with the packed light its top face was last drawn with. */
    public Map<BlockPos, Integer> drawnLight() {
        Map<BlockPos, Integer> all = new LinkedHashMap<>();
        sections.values().forEach(all::putAll);
        return all;
    }

    /** The sections built so far. */
    public int built() {
        return built;
    }
}

// Stand-in for Flywheel's LightStorage, written for this project's callers: the light data of the
// sections its visuals stand in, in native memory (18 x 18 x 18 cells: the section and a border of
// one), collected when a section is first tracked or its light changed.
package dev.engine_room.flywheel.backend.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.lwjgl.system.MemoryUtil;

public final class LightStorage {
    /** One bit a cell, set where the block is solid; the light bytes follow. */
    public static final int SOLID_SIZE_BYTES = (18 * 18 * 18 + 7) / 8;
    /** A light byte a cell: block light in the low nibble, sky light in the high one. */
    public static final int LIGHT_SIZE_BYTES = 18 * 18 * 18;

    private final Map<Long, Long> sections = new HashMap<>();
    private final Set<Long> changed = new HashSet<>();

    /** The sections to hold: new ones are allocated and collected, others freed. */
    public void track(Set<Long> wanted) {
        sections.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            MemoryUtil.nmemFree(e.getValue());
            return true;
        });
        for (long section : wanted) {
            if (!sections.containsKey(section)) {
                sections.put(section, MemoryUtil.nmemCalloc(1, SOLID_SIZE_BYTES + LIGHT_SIZE_BYTES));
                changed.add(section);
            }
        }
    }

    public void onLightUpdate(long section) {
        changed.add(section);
    }

    /** Collects the changed sections held. */
    public void collect(BlockAndTintGetter level) {
        LightDataCollector collector = new LightDataCollector(level);
        for (long section : changed) {
            Long ptr = sections.get(section);
            if (ptr != null) collector.collectSection(ptr, section);
        }
        changed.clear();
    }

    /** The block light collected for a block, -1 where no section held covers it. */
    public int blockLight(int x, int y, int z) {
        Long ptr = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        if (ptr == null) return -1;
        long at = ptr + SOLID_SIZE_BYTES + ((x & 15) + 1) + ((z & 15) + 1) * 18L + ((y & 15) + 1) * 18L * 18;
        return MemoryUtil.memGetByte(at) & 0xF;
    }
}

// Stand-in for Sable, written for this project's callers: a client sub-level's section meshes,
// here the sections marked to be built again (kept until taken).
package dev.ryanhcode.sable.sublevel.render;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.SectionPos;

public final class SubLevelRenderData {
    private final Set<Long> dirty = new HashSet<>();

    public void setDirty(int x, int y, int z, boolean important) {
        dirty.add(SectionPos.asLong(x, y, z));
    }

    public Set<Long> takeDirty() {
        Set<Long> taken = new HashSet<>(dirty);
        dirty.clear();
        return taken;
    }
}

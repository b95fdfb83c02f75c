// Stand-in for Dynamic Surroundings, written for this project's callers: the dimension rules of the
// mod's config (none configured here) and the DimensionInfo of each level, built as it is first asked.
package org.orecruncher.dsurround.config.libraries.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.orecruncher.dsurround.config.DimensionInfo;

public class DimensionLibrary {
    private final List<Object> dimensionRules = new ArrayList<>();
    private final Map<Level, DimensionInfo> infos = new WeakHashMap<>();

    public DimensionLibrary() {
    }

    public DimensionInfo getData(Level level) {
        return infos.computeIfAbsent(level, DimensionInfo::new);
    }
}

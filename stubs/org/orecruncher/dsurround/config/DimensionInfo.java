// Stand-in for Dynamic Surroundings, written for this project's callers: what the mod knows of a
// dimension, read from its level: the sea level, whether it has weather particles.
package org.orecruncher.dsurround.config;

import net.minecraft.world.level.Level;

public class DimensionInfo {
    protected int seaLevel;
    protected boolean hasSky;
    protected boolean hasCeiling;

    public DimensionInfo(Level level) {
        this.seaLevel = level.getSeaLevel();
        this.hasSky = level.dimensionType().hasSkyLight();
        this.hasCeiling = level.dimensionType().hasCeiling();
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** A dimension with neither sky nor ceiling (an open void) counts the player as always outside. */
    public boolean alwaysOutside() {
        return !hasSky && !hasCeiling;
    }

    /** Rain and snow particles fall only in a dimension with a sky. */
    public boolean particleWeather() {
        return hasSky && !hasCeiling;
    }
}

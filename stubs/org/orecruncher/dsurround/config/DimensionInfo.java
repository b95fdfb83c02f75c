// Stand-in for Dynamic Surroundings, written for this project's callers: what the mod knows of a
// dimension, read from its level: the sea level, the sky's height, whether it has weather particles.
package org.orecruncher.dsurround.config;

import net.minecraft.world.level.Level;

public class DimensionInfo {
    protected int seaLevel;
    protected int skyHeight;
    protected boolean hasSky;
    protected boolean hasCeiling;

    public DimensionInfo(Level level) {
        this.seaLevel = level.getSeaLevel();
        this.skyHeight = level.getMaxBuildHeight();
        this.hasSky = level.dimensionType().hasSkyLight();
        this.hasCeiling = level.dimensionType().hasCeiling();
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public int getSkyHeight() {
        return skyHeight;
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

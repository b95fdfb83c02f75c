// Stand-in for Dynamic Surroundings, written for this project's callers: the season and climate
// at a place, as the mod asks for them.
package org.orecruncher.dsurround.lib.seasons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

public interface ISeasonalInformation {
    float getTemperature(BlockPos pos);

    Biome.Precipitation getPrecipitationAt(BlockPos pos);

    /** The season and its part; none of them without a seasons mod. */
    default boolean isSpring() {
        return false;
    }

    default boolean isSummer() {
        return false;
    }

    default boolean isAutumn() {
        return false;
    }

    default boolean isWinter() {
        return false;
    }

    default boolean isEarly() {
        return false;
    }

    default boolean isMiddle() {
        return false;
    }

    default boolean isLate() {
        return false;
    }

    /** Cold enough to snow: under 0.15. */
    default boolean isSnowTemperature(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }
}

// Stand-in for Dynamic Surroundings, written for this project's callers: the season and climate
// at a place, as the mod asks for them.
package org.orecruncher.dsurround.lib.seasons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

public interface ISeasonalInformation {
    float getTemperature(BlockPos pos);

    Biome.Precipitation getPrecipitationAt(BlockPos pos);

    /** Cold enough to snow: under 0.15. */
    default boolean isSnowTemperature(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }
}

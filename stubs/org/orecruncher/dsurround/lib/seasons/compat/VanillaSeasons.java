// Stand-in for Dynamic Surroundings, written for this project's callers: the climate without a
// seasons mod, from the client level's biome at the place.
package org.orecruncher.dsurround.lib.seasons.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.orecruncher.dsurround.lib.seasons.ISeasonalInformation;

public class VanillaSeasons implements ISeasonalInformation {
    @Override
    public float getTemperature(BlockPos pos) {
        var biome = Minecraft.getInstance().level.getBiome(pos);
        return biome == null ? 0.8F : biome.value().getBaseTemperature();
    }

    @Override
    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        var biome = Minecraft.getInstance().level.getBiome(pos);
        return biome == null ? Biome.Precipitation.NONE : biome.value().getPrecipitationAt(pos);
    }
}

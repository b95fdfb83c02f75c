// Stand-in for Dynamic Surroundings, written for this project's callers: the climate with Serene
// Seasons installed. Without that mod's answer at hand, its season queries read the season the
// level's day time falls in (a season every eight days, each in three parts).
package org.orecruncher.dsurround.lib.seasons.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

public class SereneSeasons extends VanillaSeasons {
    private static final long SEASON = 8 * 24000L;

    private static long season() {
        return Math.floorMod(Minecraft.getInstance().level.getDayTime() / SEASON, 4);
    }

    private static long part() {
        return Math.floorMod(Minecraft.getInstance().level.getDayTime() * 3 / SEASON, 3);
    }

    public boolean isSpring() {
        return season() == 0;
    }

    public boolean isSummer() {
        return season() == 1;
    }

    public boolean isAutumn() {
        return season() == 2;
    }

    public boolean isWinter() {
        return season() == 3;
    }

    public boolean isEarly() {
        return part() == 0;
    }

    public boolean isMiddle() {
        return part() == 1;
    }

    public boolean isLate() {
        return part() == 2;
    }

    @Override
    public float getTemperature(BlockPos pos) {
        return super.getTemperature(pos) - (isWinter() ? 0.8F : 0.0F);
    }

    /** Rain turns to snow in the cold of winter. */
    @Override
    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        Biome.Precipitation precipitation = super.getPrecipitationAt(pos);
        return precipitation == Biome.Precipitation.RAIN && isSnowTemperature(pos) ? Biome.Precipitation.SNOW : precipitation;
    }
}

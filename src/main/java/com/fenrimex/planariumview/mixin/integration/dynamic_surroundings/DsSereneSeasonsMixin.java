/*
 * Redirects Dynamic Surroundings' Serene Seasons lookups to the world outside the planetarium by
 * injecting at the head of each query and cancelling it with an outside answer. The season and
 * sub-season checks answer only while both an outside biome and an outside season are known;
 * otherwise they set nothing and the original method runs. Temperature and precipitation need only
 * the outside biome, since the shared temperature helper falls back to the plain biome temperature
 * when no season is known. The data comes from OutsideAmbience and SeasonColors.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.integration.serene_seasons.SeasonColors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serene Seasons bridge for Dynamic Surroundings: while an outside biome and season are known, the season,
 * sub-season, temperature and precipitation queries are answered from the outside instead of the level handed in.
 */
@Mixin(targets = "org.orecruncher.dsurround.lib.seasons.compat.SereneSeasons", remap = false)
public abstract class DsSereneSeasonsMixin {

    /**
     * Both values must be non-null, so a known biome with no known season still leaves the season
     * and sub-season queries to Dynamic Surroundings.
     */
    private static boolean planariumview$active() {
        return OutsideAmbience.biomeHolder() != null && SeasonColors.outsideSeason() != null;
    }

    /**
     * Compares the requested name with the outside season, so when the outside season is "WINTER",
     * isWinter returns true and the other three return false.
     */
    private static void planariumview$season(String season, CallbackInfoReturnable<Boolean> cir) {
        if (planariumview$active())
            cir.setReturnValue(season.equals(SeasonColors.outsideSeason()));
    }

    /**
     * Matches the outside sub-season by its prefix, so "MID_SUMMER" makes isMiddle true. A null
     * sub-season returns false instead of falling through to the original method.
     */
    private static void planariumview$part(String prefix, CallbackInfoReturnable<Boolean> cir) {
        if (planariumview$active()) {
            String sub = SeasonColors.outsideSubSeason();
            cir.setReturnValue(sub != null && sub.startsWith(prefix));
        }
    }

    /**
     * With require = 0, a missing target method skips this injection instead of failing the mixin,
     * which holds for every injector here.
     */
    @Inject(method = "isSpring", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$spring(CallbackInfoReturnable<Boolean> cir) {
        planariumview$season("SPRING", cir);
    }

    @Inject(method = "isSummer", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$summer(CallbackInfoReturnable<Boolean> cir) {
        planariumview$season("SUMMER", cir);
    }

    @Inject(method = "isAutumn", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$autumn(CallbackInfoReturnable<Boolean> cir) {
        planariumview$season("AUTUMN", cir);
    }

    @Inject(method = "isWinter", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$winter(CallbackInfoReturnable<Boolean> cir) {
        planariumview$season("WINTER", cir);
    }

    @Inject(method = "isEarly", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$early(CallbackInfoReturnable<Boolean> cir) {
        planariumview$part("EARLY_", cir);
    }

    @Inject(method = "isMiddle", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$middle(CallbackInfoReturnable<Boolean> cir) {
        planariumview$part("MID_", cir);
    }

    @Inject(method = "isLate", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$late(CallbackInfoReturnable<Boolean> cir) {
        planariumview$part("LATE_", cir);
    }

    @Inject(method = "getTemperature", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$temperature(BlockPos pos, CallbackInfoReturnable<Float> cir) {
        // NaN marks "no outside value", so the original temperature lookup runs only in that case.
        float temperature = planariumview$outsideTemperature(pos);
        if (!Float.isNaN(temperature))
            cir.setReturnValue(temperature);
    }

    /**
     * Returns NaN only when no outside biome is known. Otherwise the season-aware temperature is
     * preferred, and the plain biome temperature is the fallback.
     */
    private static float planariumview$outsideTemperature(BlockPos pos) {
        Holder<Biome> biome = OutsideAmbience.biomeHolder();
        if (biome == null)
            return Float.NaN;
        // Temperatures are sampled at the position moved to the planetarium's height, not at the
        // position passed in.
        BlockPos at = OutsideAmbience.atPlanariumHeight(pos);
        float temperature = SeasonColors.outsideSeason() != null
                ? SeasonColors.outsideTemperature(biome, at)
                : Float.NaN;
        // Covers both a missing season and a season-aware lookup that itself gave NaN.
        return Float.isNaN(temperature) ? OutsideAmbience.biomeTemperature(biome, at) : temperature;
    }

    /**
     * Precipitation outside the planetarium: none if the outside biome has no precipitation, otherwise snow or rain
     * depending on the outside temperature.
     */
    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$precipitation(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // The biome is fetched here as well because the precipitation flag is read from it
        // directly.
        Holder<Biome> biome = OutsideAmbience.biomeHolder();
        float temperature = planariumview$outsideTemperature(pos);
        // Either missing value leaves the original precipitation result in place.
        if (biome == null || Float.isNaN(temperature))
            return;
        if (!biome.value().getModifiedClimateSettings().hasPrecipitation()) {
            cir.setReturnValue(Biome.Precipitation.NONE);
            return;
        }
        // Below 0.15 it snows.
        cir.setReturnValue(temperature < 0.15f ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN);
    }
}

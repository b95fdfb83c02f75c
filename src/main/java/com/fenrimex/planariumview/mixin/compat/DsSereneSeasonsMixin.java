/*
 * Overrides the season answers of the targeted DSurround SereneSeasons compat class with the
 * outside season, sub-season and temperature from SeasonColors and OutsideAmbience. Every hook
 * runs at method head with require = 0, so a target method that is not found is skipped instead of
 * failing. Season and part checks replace the answer only while both an outside biome holder and
 * an outside season exist; otherwise the original method runs. Temperature and precipitation share
 * planariumview$outsideTemperature, whose NaN result means "no override".
 */
package com.fenrimex.planariumview.mixin.compat;

import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.compat.SeasonColors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the bottle season to DSurround sound and seasonal effects. */
@Mixin(
        targets = "org.orecruncher.dsurround.lib.seasons.compat.SereneSeasons",
        remap = false)
public abstract class DsSereneSeasonsMixin {

    /**
     * True only when both the outside biome holder and the outside season are non-null; every
     * season and part hook is gated on this, so if either is missing the original compat logic
     * answers.
     */
    private static boolean planariumview$active() {
        return OutsideAmbience.biomeHolder() != null
                && SeasonColors.outsideSeason() != null;
    }

    /**
     * Exact, case-sensitive comparison: for expected SPRING the answer is true only when
     * outsideSeason() is exactly SPRING, and false for any other season name.
     */
    private static void planariumview$season(String expected,
            CallbackInfoReturnable<Boolean> ci) {
        if (planariumview$active()) {
            ci.setReturnValue(expected.equals(SeasonColors.outsideSeason()));
        }
    }

    /**
     * Matches the sub-season name by prefix, so EARLY_ matches any name starting with EARLY_. Once
     * active, a null sub-season gives false rather than falling back to the original method.
     */
    private static void planariumview$part(String prefix,
            CallbackInfoReturnable<Boolean> ci) {
        if (planariumview$active()) {
            String sub = SeasonColors.outsideSubSeason();
            ci.setReturnValue(sub != null && sub.startsWith(prefix));
        }
    }

    @Inject(method = "isSpring", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$spring(CallbackInfoReturnable<Boolean> ci) {
        planariumview$season("SPRING", ci);
    }

    @Inject(method = "isSummer", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$summer(CallbackInfoReturnable<Boolean> ci) {
        planariumview$season("SUMMER", ci);
    }

    @Inject(method = "isAutumn", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$autumn(CallbackInfoReturnable<Boolean> ci) {
        planariumview$season("AUTUMN", ci);
    }

    @Inject(method = "isWinter", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$winter(CallbackInfoReturnable<Boolean> ci) {
        planariumview$season("WINTER", ci);
    }

    @Inject(method = "isEarly", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$early(CallbackInfoReturnable<Boolean> ci) {
        planariumview$part("EARLY_", ci);
    }

    @Inject(method = "isMiddle", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$middle(CallbackInfoReturnable<Boolean> ci) {
        planariumview$part("MID_", ci);
    }

    @Inject(method = "isLate", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$late(CallbackInfoReturnable<Boolean> ci) {
        planariumview$part("LATE_", ci);
    }

    @Inject(
            method = "getTemperature",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void planariumview$temperature(BlockPos pos,
            CallbackInfoReturnable<Float> ci) {
        // NaN from the helper means there is no outside biome, so the original temperature lookup
        // runs.
        float temp = planariumview$outsideTemperature(pos);
        if (!Float.isNaN(temp)) {
            ci.setReturnValue(temp);
        }
    }

    /**
     * Returns NaN when there is no outside biome. Otherwise it prefers the seasonal temperature,
     * and falls back to the plain biome temperature when no season is set or the seasonal value is
     * NaN.
     */
    private static float planariumview$outsideTemperature(BlockPos pos) {
        Holder<Biome> biome = OutsideAmbience.biomeHolder();
        if (biome == null) {
            return Float.NaN;
        }
        // The position is moved to planarium height before either lookup, so the seasonal and the
        // plain temperature are read at the same point.
        BlockPos at = OutsideAmbience.atPlanariumHeight(pos);
        float temp = SeasonColors.outsideSeason() != null
                ? SeasonColors.outsideTemperature(biome, at) : Float.NaN;
        return Float.isNaN(temp)
                ? OutsideAmbience.biomeTemperature(biome, at) : temp;
    }

    /** Reports the bottle's precipitation: none, snow or rain. */
    @Inject(
            method = "getPrecipitationAt",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void planariumview$precipitation(BlockPos pos,
            CallbackInfoReturnable<Biome.Precipitation> ci) {
        // Uses the same temperature path as getTemperature, so the precipitation type agrees with
        // the reported temperature; with no biome or no temperature the original method decides.
        Holder<Biome> biome = OutsideAmbience.biomeHolder();
        float temp = planariumview$outsideTemperature(pos);
        if (biome == null || Float.isNaN(temp)) {
            return;
        }
        // A biome without precipitation reports NONE whatever its temperature.
        if (!biome.value().getModifiedClimateSettings().hasPrecipitation()) {
            ci.setReturnValue(Biome.Precipitation.NONE);
        } else {
            // The comparison is strict: 0.1 gives SNOW, while exactly 0.15 gives RAIN.
            ci.setReturnValue(temp < 0.15F
                    ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN);
        }
    }
}

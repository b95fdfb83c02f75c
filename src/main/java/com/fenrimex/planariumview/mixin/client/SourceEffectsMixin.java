/*
 * Cancels two DimensionSpecialEffects queries for the instances SkySync.usesSourceEffects accepts:
 * cloud height becomes NaN and forceBrightLightmap becomes false. Any other instance runs
 * vanilla's methods unchanged.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.renderer.DimensionSpecialEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the special effects that SkySync marks as source effects.
 */
@Mixin(DimensionSpecialEffects.class)
public abstract class SourceEffectsMixin {
    /** No clouds: a NaN cloud height. */
    @Inject(method = "getCloudHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$noClouds(CallbackInfoReturnable<Float> cir) {
        // Vanilla's cloud rendering skips drawing when the cloud height is NaN.
        if (SkySync.usesSourceEffects((DimensionSpecialEffects) (Object) this)) cir.setReturnValue(Float.NaN);
    }

    /** Never force a bright lightmap. */
    @Inject(method = "forceBrightLightmap", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$realLightmap(CallbackInfoReturnable<Boolean> cir) {
        // With false, the lightmap is built from the real sky and block light rather than being
        // forced bright.
        if (SkySync.usesSourceEffects((DimensionSpecialEffects) (Object) this)) cir.setReturnValue(false);
    }
}

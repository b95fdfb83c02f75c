/*
 * Cancels two dimension-effects queries at their head, cloud height and bright-lightmap forcing,
 * but only for the effects instance that SkySync reports as the source's. Every other instance
 * gets its normal result. With require = 0, a method that is not found is skipped and the rest of
 * the mixin still applies.
 */
package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.renderer.DimensionSpecialEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pour les effets de dimension de la source : pas de nuages, et pas de
 * lightmap forcée en pleine lumière.
 */
@Mixin(DimensionSpecialEffects.class)
public abstract class SourceEffectsMixin {

    @Inject(method = "getCloudHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$noClouds(CallbackInfoReturnable<Float> cir) {
        // The double cast through Object is the usual mixin way to view this as the target class.
        if (SkySync.usesSourceEffects((DimensionSpecialEffects) (Object) this)) {
            // NaN is the cloud height the renderer reads as no cloud layer at all.
            cir.setReturnValue(Float.NaN);
        }
    }

    @Inject(method = "forceBrightLightmap", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$realLightmap(CallbackInfoReturnable<Boolean> cir) {
        if (SkySync.usesSourceEffects((DimensionSpecialEffects) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}

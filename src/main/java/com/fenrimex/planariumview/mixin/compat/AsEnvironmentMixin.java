/*
 * Hooks the end of the environment's fast analysis so AmbientSoundsCompat can write the outside
 * state over what was computed. TAIL runs just before the method returns, so the compat's values
 * come after the method's own assignments.
 */
package com.fenrimex.planariumview.mixin.compat;

import com.fenrimex.planariumview.compat.AmbientSoundsCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Après l'analyse rapide de l'environnement, on laisse
 * {@link AmbientSoundsCompat} y appliquer l'état extérieur.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.AmbientEnvironment", remap = false)
public abstract class AsEnvironmentMixin {

    @Inject(method = "analyzeFast", at = @At("TAIL"), require = 0)
    private void planariumview$outside(CallbackInfo ci) {
        AmbientSoundsCompat.afterFast(this);
    }
}

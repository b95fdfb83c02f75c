/*
 * After each AmbientEnvironment.analyzeFast completes, passes the environment to
 * AmbientSoundsCompat.afterFast so the compat layer sees the results of that pass.
 */
package com.fenrimex.planariumview.mixin.integration.ambient_sounds;

import com.fenrimex.planariumview.integration.ambient_sounds.AmbientSoundsCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the environment to the compat layer after each fast analysis.
 */
@Pseudo
@Mixin(targets = "team.creative.ambientsounds.environment.AmbientEnvironment", remap = false)
public abstract class AsEnvironmentMixin {
    /**
     * TAIL places the call after the fast analysis body. With require = 0, a missing method leaves
     * the environment untouched.
     */
    @Inject(method = "analyzeFast", at = @At("TAIL"), require = 0)
    private void planariumview$outside(final CallbackInfo callbackInfo) {
        AmbientSoundsCompat.afterFast(this);
    }
}

/*
 * Hooks the eight-argument add of DSurround's point lights so that DsFirefliesCompat can drop or
 * resize each light. Both hooks run at method head, and the drop cancels the call so no light is
 * added.
 */
package com.fenrimex.planariumview.mixin.integration.dynamic_surroundings;

import com.fenrimex.planariumview.integration.dynamic_surroundings.DsFirefliesCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** DSurround point lights for bottle fireflies. */
@Pseudo
@Mixin(targets = "org.orecruncher.dsurround.effects.particles.PointLights", remap = false)
public abstract class DsPointLightsMixin {

    /** Drops the light when the firefly compat asks for it. */
    @Inject(
            method = "add(DDDFFFFF)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private static void planariumview$skip(double x, double y, double z,
            float r, float g, float b, float strength, float radius,
            CallbackInfo ci) {
        // Cancelling returns before any of the original add body runs.
        if (DsFirefliesCompat.skipPointLight()) {
            ci.cancel();
        }
    }

    /** Lets the firefly compat adjust the light radius. */
    @ModifyVariable(
            method = "add(DDDFFFFF)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 4,
            require = 0)
    private static float planariumview$radius(float radius) {
        // ordinal = 4 picks the fifth float argument, radius, since r, g, b and strength come
        // first. The returned value replaces it before the original body reads it.
        return DsFirefliesCompat.pointRadius(radius);
    }
}

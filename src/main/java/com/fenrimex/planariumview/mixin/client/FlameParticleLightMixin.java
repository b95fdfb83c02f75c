/*
 * Changes the packed light a flame particle returns after vanilla computes it. The block and sky
 * light levels are kept and the particle's scenery hue is ORed into the remaining bits.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.particle.FlameParticle;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Mixes the scenery hue of a flame particle into its packed light, keeping the light levels. */
@Mixin(FlameParticle.class)
public abstract class FlameParticleLightMixin {
    /**
     * Runs at RETURN, so it starts from the vanilla value. With require = 0, the mixin loads
     * without error if this target is missing.
     */
    @Inject(method = "getLightColor", at = @At("RETURN"), cancellable = true, require = 0)
    private void planariumview$sceneryHue(float partialTick, CallbackInfoReturnable<Integer> cir) {
        int hue = SceneryParticles.hueOf((Particle) (Object) this);
        // & binds tighter than |, so the vanilla value is first masked to 0xF000F0 and then the
        // hue is ORed in. A zero hue leaves the return untouched.
        if (hue != 0) cir.setReturnValue(cir.getReturnValueI() & 0xF000F0 | hue);
    }
}

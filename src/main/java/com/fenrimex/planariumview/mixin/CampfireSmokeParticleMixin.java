package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Scales campfire smoke drift with the scenery motion
 *  ({@link SceneryParticles#motionScale}). The drift divisor {@code 5000} in
 *  {@code tick} is divided by the scale, so the divisor grows as the velocity
 *  shrinks, and {@code require = 0} keeps a missing constant from failing the
 *  mixin. */
@Mixin(CampfireSmokeParticle.class)
public abstract class CampfireSmokeParticleMixin {

    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 5000f), require = 0)
    private float planariumview$driftScale(float divisor) {
        // Example: a scale of 0.5 turns the divisor into 10000 and halves the drift. A scale of 0
        // gives an infinite float divisor, so the drift is zero.
        return divisor / SceneryParticles.motionScale((Particle) (Object) this);
    }
}

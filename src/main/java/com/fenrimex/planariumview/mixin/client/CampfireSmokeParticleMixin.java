package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(CampfireSmokeParticle.class)
public abstract class CampfireSmokeParticleMixin {
	/**
	 * Divides the smoke's drift divisor by the particle's motion scale, so the drift grows with that scale.
	 */
	@ModifyConstant(method = "tick", constant = @Constant(floatValue = 5000.0F), require = 0)
	private float planariumview$driftScale(float divisor) {
		// A scale of 2 turns 5000 into 2500, doubling the drift. A scale of 0 gives an infinite
		// float divisor, not an exception.
		return divisor / SceneryParticles.motionScale((Particle) (Object) this);
	}
}

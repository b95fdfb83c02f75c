/*
 * Applied to three vanilla water particles. It lets scenery particles read scenery fluid and
 * scales two hard-coded accelerations by a per-particle motion scale. Every injector has require =
 * 0, so a target absent from one of the classes is skipped instead of failing; ExpectIn names the
 * class each constant should be found in.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.fenrimex.planariumview.core.diagnostics.ExpectIn;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.BubbleColumnUpParticle;
import net.minecraft.client.particle.BubbleParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.WaterCurrentDownParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin({ BubbleParticle.class, BubbleColumnUpParticle.class, WaterCurrentDownParticle.class })
public abstract class BubbleParticleMixin {
	/**
	 * Lets a scenery particle read the fluid of its scenery position instead of the real level's.
	 */
	@Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;"), require = 0)
	private FluidState planariumview$sceneryWater(ClientLevel level, BlockPos pos) {
		// The cast through Object is needed because the mixin class is not a Particle at compile
		// time. A null result means SceneryParticles has no fluid for this particle, so the real
		// level is asked.
		FluidState scenery = SceneryParticles.fluidAt((Particle) (Object) this);
		return scenery != null ? scenery : level.getFluidState(pos);
	}

	/**
	 * Scales the bubble's rise acceleration by the particle's motion scale.
	 */
	@ModifyConstant(method = "tick", constant = @Constant(doubleValue = 0.002), require = 0)
	@ExpectIn("BubbleParticle")
	private double planariumview$bubbleRise(double acceleration) {
		// A motion scale of 1 leaves vanilla's 0.002 unchanged; a scale of 0.5 halves it to 0.001.
		return acceleration * SceneryParticles.motionScale((Particle) (Object) this);
	}

	/**
	 * Same, for the {@code WaterCurrentDownParticle} whirlpool.
	 */
	@ModifyConstant(method = "tick", constant = @Constant(floatValue = 0.6F), require = 0)
	@ExpectIn("WaterCurrentDownParticle")
	private float planariumview$whirlpool(float acceleration) {
		// For example, a motion scale of 2 raises 0.6 to 1.2.
		return acceleration * SceneryParticles.motionScale((Particle) (Object) this);
	}
}

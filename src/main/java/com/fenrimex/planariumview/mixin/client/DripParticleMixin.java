package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The falling drop a hanging drip lets go of, and the splash a falling drip lands as, are made in
 * the scenery of the drip that makes them. The classes are not public, hence the names.
 */
@Mixin(targets = { "net.minecraft.client.particle.DripParticle$DripHangParticle",
		"net.minecraft.client.particle.DripParticle$FallAndLandParticle" })
public abstract class DripParticleMixin {
	@Redirect(method = { "preMoveUpdate", "postMoveUpdate" }, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"), require = 0)
	private void planariumview$sceneryChild(ClientLevel level, ParticleOptions options, double x, double y, double z,
											double vx, double vy, double vz) {
		// Outside a scenery drip's step the real level makes the particle.
		if (!SceneryParticles.spawnChild(options, x, y, z, vx, vy, vz)) level.addParticle(options, x, y, z, vx, vy, vz);
	}
}

package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The particle engine keeps a particle only if the scenery lets it.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineAddMixin {
    @Inject(method = "add", at = @At("HEAD"), cancellable = true)
    private void planariumview$sceneryAdd(Particle particle, CallbackInfo ci) {
        if (!SceneryParticles.onEngineAdd(particle)) ci.cancel();
    }
}

package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Each particle's step is one the scenery can read: its children and leaf wind follow its scenery. */
@Mixin(ParticleEngine.class)
public abstract class ParticleEngineStepMixin {
    @WrapOperation(method = "tickParticle", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/particle/Particle;tick()V"))
    private void planariumview$sceneryStep(Particle particle, Operation<Void> original) {
        SceneryParticles.beginTick(particle);
        try {
            original.call(particle);
        } finally {
            SceneryParticles.endTick(particle);
        }
    }
}

/*
 * Cancels SpellParticle.isCloseToScopingPlayer with false whenever SceneryParticles marks the
 * particle as miniature. Every other spell particle keeps vanilla's check.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpellParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Miniature spell particles never count as close to a scoping player.
 */
@Mixin(SpellParticle.class)
public abstract class SpellParticleScopeMixin {
    @Inject(method = "isCloseToScopingPlayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void planariumview$miniature(CallbackInfoReturnable<Boolean> cir) {
        // Decided at HEAD, so for miniature particles vanilla's distance check never runs.
        if (SceneryParticles.miniature((Particle) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}

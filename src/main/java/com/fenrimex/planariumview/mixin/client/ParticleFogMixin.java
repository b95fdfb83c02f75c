package com.fenrimex.planariumview.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrimex.planariumview.client.scenery.ClientView;

import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Draws the particle batch under the scenery fog while the scenery is shown.
 */
@Mixin(ParticleEngine.class)
public abstract class ParticleFogMixin {
    @WrapMethod(method = "render(Lnet/minecraft/client/renderer/LightTexture;Lnet/minecraft/client/Camera;FLnet/minecraft/client/renderer/culling/Frustum;Ljava/util/function/Predicate;)V")
    private void planariumview$sceneryFog(LightTexture lightTexture, Camera camera, float partialTick, Frustum frustum,
                                          Predicate<ParticleRenderType> sheets, Operation<Void> original) {
        ClientView.renderParticles(() -> original.call(lightTexture, camera, partialTick, frustum, sheets));
    }
}

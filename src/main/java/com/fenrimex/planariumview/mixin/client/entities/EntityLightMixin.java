package com.fenrimex.planariumview.mixin.client.entities;

import com.fenrimex.planariumview.client.jar.JarLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets jar light raise the block light an entity is rendered with. */
@Mixin(value = EntityRenderer.class, priority = 900)
public abstract class EntityLightMixin {

    /** Only entities in a client level are adjusted; the result is replaced only when the jar
     *  light changes it. */
    @Inject(method = "getBlockLightLevel", at = @At("RETURN"), cancellable = true, require = 0)
    private void planariumview$jarLight(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // require = 0 lets loading continue if this hook finds no target. Entities outside a
        // client level keep the result unchanged.
        if (!(entity.level() instanceof ClientLevel)) return;
        int light = cir.getReturnValueI();
        // The result from the renderer is passed in as the base for JarLight.
        int next = JarLight.blockLight(pos.getX(), pos.getY(), pos.getZ(), light);
        if (next != light) cir.setReturnValue(next);
    }
}

package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.jar.JarLight;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link JarLight} adjust the block light used to render entities that
 *  live in a client level. */
@Mixin(value = EntityRenderer.class, priority = 900)
public abstract class EntityLightMixin {

    /**
     * Priority 900 is below Mixin's default of 1000. At RETURN, the hook works on the light value
     * already computed.
     */
    @Inject(method = "getBlockLightLevel", at = @At("RETURN"), cancellable = true, require = 0)
    private void planariumview$jarLight(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Only entities of a client level are relit.
        if (!(entity.level() instanceof net.minecraft.client.multiplayer.ClientLevel)) return;
        int light = cir.getReturnValueI();
        // Uses the block position passed in, not the entity's own position.
        int next = JarLight.blockLight(pos.getX(), pos.getY(), pos.getZ(), light);
        // The return value is replaced only when JarLight changes it.
        if (next != light) cir.setReturnValue(next);
    }
}

/*
 * Adjusts two GameRenderer queries for the scenery. The depth far plane is raised to whatever
 * ClientView asks for. The camera fluid read inside getFov runs with an FOV-query flag set in
 * OutsideFluidView, and that flag stays set only for the span of that one call.
 */
package com.fenrimex.planariumview.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.OutsideFluidView;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererFarMixin {
    /** Pushes the far plane out when the scenery needs more depth than vanilla gives. */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void planariumview$sceneryFar(CallbackInfoReturnable<Float> cir) {
        float needed = ClientView.sceneryDepthFar();
        // The far plane only ever widens. If vanilla gives 256 and the scenery needs 192, 256
        // stays; if the scenery needs 512, 512 is returned.
        if (needed > cir.getReturnValueF()) cir.setReturnValue(needed);
    }

    /** Marks the camera fluid read made by `getFov` as an FOV query. */
    @WrapOperation(method = "getFov", require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getFluidInCamera()Lnet/minecraft/world/level/material/FogType;"))
    private FogType planariumview$dryFov(Camera camera, Operation<FogType> original) {
        // Set just before the wrapped call, so only this read of getFluidInCamera happens with the
        // flag on.
        OutsideFluidView.fovQuery(true);
        try {
            return original.call(camera);
        } finally {
            // Inside finally, the flag is cleared even if the original call throws, so it never
            // leaks into later fluid reads.
            OutsideFluidView.fovQuery(false);
        }
    }
}

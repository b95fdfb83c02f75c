package com.fenrimex.planariumview.mixin;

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

/** Raises the depth-buffer far plane ({@code getDepthFar}) to the distance the
 *  scenery needs ({@link ClientView#sceneryDepthFar}), so copies drawn beyond the
 *  render distance are not clipped. */
@Mixin(GameRenderer.class)
public abstract class GameRendererFarMixin {

    /* getFov's fluid check runs flagged as an FOV query in OutsideFluidView. */
    @WrapOperation(method = "getFov", require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/Camera;getFluidInCamera()Lnet/minecraft/world/level/material/FogType;"))
    private FogType planariumview$dryFov(Camera camera, Operation<FogType> original) {
        // The flag is set before the call and cleared in finally, so an exception in
        // getFluidInCamera cannot leave it on for later queries.
        OutsideFluidView.fovQuery(true);
        try {
            return original.call(camera);
        } finally {
            OutsideFluidView.fovQuery(false);
        }
    }

    /**
     * Example: a vanilla far plane of 512 with scenery needing 800 returns 800. Scenery needing
     * 300 keeps 512.
     */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void planariumview$sceneryFar(CallbackInfoReturnable<Float> cir) {
        float needed = ClientView.sceneryDepthFar();
        // Only ever raises the far plane.
        if (needed > cir.getReturnValueF()) cir.setReturnValue(needed);
    }
}

package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.compat.CreateCopies;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the main camera report the fluid fog seen outside
 *  ({@link OutsideFluidView}) when it sits in no fluid itself, and lets the
 *  preview camera position from {@link CreateCopies} override the camera
 *  position while one is set. */
@Mixin(Camera.class)
public abstract class CopyCameraMixin {

    /**
     * At RETURN, so the camera's own fluid reading is known before it is replaced.
     */
    @Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
    private void planariumview$outsideFluid(CallbackInfoReturnable<FogType> cir) {
        Camera self = (Camera) (Object) this;
        // Other Camera instances keep their vanilla reading.
        if (self != Minecraft.getInstance().gameRenderer.getMainCamera()) return;
        if (cir.getReturnValue() != FogType.NONE) return; // a real fluid reading wins
        FogType outside = OutsideFluidView.visualFog(self);
        if (outside != FogType.NONE) cir.setReturnValue(outside);
    }

    @Inject(method = "getPosition", at = @At("HEAD"), cancellable = true)
    private void planariumview$previewCamera(CallbackInfoReturnable<Vec3> cir) {
        // This applies to every camera, not only the main one. A null position leaves the vanilla
        // position in place.
        Vec3 camera = CreateCopies.camera();
        if (camera != null) cir.setReturnValue(camera);
    }
}

/*
 * Changes two Camera queries. The fluid-fog answer is widened for the main camera only. The
 * position is overridden for any camera whenever CreateCopies supplies one.
 */
package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.integration.create.CreateCopies;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CopyCameraMixin {
	/**
	 * For the main camera, reports the outside fluid's fog when vanilla finds no fluid in the camera.
	 */
	@Inject(method = "getFluidInCamera", at = @At("RETURN"), cancellable = true)
	private void planariumview$outsideFluid(CallbackInfoReturnable<FogType> cir) {
		Camera self = (Camera) (Object) this;
		// Every other Camera instance keeps vanilla's fluid result.
		if (self != Minecraft.getInstance().gameRenderer.getMainCamera()) {
			return;
		}
		// A fluid that vanilla actually finds in the camera takes precedence over the outside
		// fluid.
		if (cir.getReturnValue() != FogType.NONE) {
			return;
		}
		FogType outside = OutsideFluidView.visualFog(self);
		if (outside != FogType.NONE) {
			cir.setReturnValue(outside);
		}
	}

	/**
	 * Reports the preview camera position while one is set.
	 */
	@Inject(method = "getPosition", at = @At("HEAD"), cancellable = true)
	private void planariumview$previewCamera(CallbackInfoReturnable<Vec3> cir) {
		// This check runs for every camera, not only the main one, and replaces vanilla's position
		// whenever the value is non-null.
		Vec3 camera = CreateCopies.camera();
		if (camera != null) {
			cir.setReturnValue(camera);
		}
	}
}

package com.fenrimex.planariumview.mixin.client;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@code SkySync} act before a dynamic texture is uploaded. Optional hook ({@code require = 0}).
 */
@Mixin(DynamicTexture.class)
public abstract class DynamicTextureMixin {
	@Inject(method = "upload", at = @At("HEAD"), require = 0)
	private void planariumview$beforeUpload(CallbackInfo ci) {
		// The hook does not cancel, so the upload always follows SkySync's call unless that call
		// throws.
		SkySync.beforeTextureUpload((DynamicTexture) (Object) this);
	}
}

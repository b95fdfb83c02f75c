package com.fenrimex.planariumview.mixin;

import com.fenrimex.planariumview.client.sky.SkySync;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets {@link SkySync#beforeTextureUpload} act on a dynamic texture right
 *  before it uploads. */
@Mixin(DynamicTexture.class)
public abstract class DynamicTextureMixin {

    // require = 0: a missing target must not fail the mixin set.
    @Inject(method = "upload", at = @At("HEAD"), require = 0)
    private void planariumview$beforeUpload(CallbackInfo ci) {
        // Runs at HEAD for every DynamicTexture, not only sky textures, so SkySync's work happens
        // before the upload body.
        SkySync.beforeTextureUpload((DynamicTexture) (Object) this);
    }
}

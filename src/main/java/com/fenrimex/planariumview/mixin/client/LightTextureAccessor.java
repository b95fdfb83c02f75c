/*
 * Exposes LightTexture's private dirty flag, dynamic texture, pixel image and texture location so
 * outside code can read them. It also allows the dirty flag and the location to be replaced.
 */
package com.fenrimex.planariumview.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightTexture.class)
public interface LightTextureAccessor {
    @Accessor("updateLightTexture") void planariumview$setUpdateLightTexture(boolean v);
    /**
     * LightTextureMixin reads this at the head of updateLightTexture to tell SkySync whether the
     * lightmap is about to be recomputed.
     */
    @Accessor("updateLightTexture") boolean planariumview$getUpdateLightTexture();
    @Accessor("lightTexture") DynamicTexture planariumview$getTexture();
    @Accessor("lightPixels") NativeImage planariumview$getLightPixels();
    @Accessor("lightTextureLocation") ResourceLocation planariumview$getLocation();
    @Mutable
    @Accessor("lightTextureLocation") void planariumview$setLocation(ResourceLocation v);
}

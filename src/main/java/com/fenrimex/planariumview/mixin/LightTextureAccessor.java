/*
 * Exposes private lightmap state of the vanilla LightTexture; LightTextureMixin reads the
 * recompute flag through it at the head of each update, before the update itself runs.
 */
package com.fenrimex.planariumview.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesseur de {@link LightTexture} : drapeau de recompilation, texture,
 * pixels et emplacement du lightmap.
 */
@Mixin(LightTexture.class)
public interface LightTextureAccessor {

    @Accessor("updateLightTexture")
    void planariumview$setUpdateLightTexture(boolean value);

    /**
     * LightTextureMixin reads this flag, without writing it, to tell SkySync whether this update
     * will rebuild the lightmap.
     */
    @Accessor("updateLightTexture")
    boolean planariumview$getUpdateLightTexture();

    @Accessor("lightTexture")
    DynamicTexture planariumview$getTexture();

    @Accessor("lightPixels")
    NativeImage planariumview$getLightPixels();

    @Accessor("lightTextureLocation")
    ResourceLocation planariumview$getLocation();

    @Mutable
    @Accessor("lightTextureLocation")
    void planariumview$setLocation(ResourceLocation value);
}

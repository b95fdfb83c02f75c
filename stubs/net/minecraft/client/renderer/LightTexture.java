// Stand-in for Minecraft's LightTexture, written for this project's callers: the lightmap (a
// 16 x 16 dynamic texture) and the packing of block and sky light into one int. It carries the
// project's accessor (mixin.client.LightTextureAccessor) as the mixin gives it in the game.
package net.minecraft.client.renderer;

import com.fenrimex.planariumview.mixin.client.LightTextureAccessor;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture implements LightTextureAccessor {
    private final DynamicTexture lightTexture = new DynamicTexture(16, 16, false);
    private final NativeImage lightPixels = lightTexture.getPixels();
    private ResourceLocation lightTextureLocation = ResourceLocation.withDefaultNamespace("dynamic/light_map_1");
    private boolean updateLightTexture;
    private boolean lightLayerOn;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    /** The brightness of a light level in a dimension, raised by its ambient light. */
    public static float getBrightness(DimensionType type, int level) {
        float f = level / 15.0F;
        float curve = f / (4.0F - 3.0F * f);
        return curve + type.ambientLight() * (1.0F - curve);
    }

    /** Recomputes the lightmap when it was marked for it, and uploads it. */
    public void updateLightTexture(float partialTick) {
        if (!updateLightTexture) return;
        updateLightTexture = false;
        lightTexture.upload();
    }

    public void turnOnLightLayer() {
        lightLayerOn = true;
    }

    public void turnOffLightLayer() {
        lightLayerOn = false;
    }

    @Override
    public void planariumview$setUpdateLightTexture(boolean update) {
        updateLightTexture = update;
    }

    @Override
    public boolean planariumview$getUpdateLightTexture() {
        return updateLightTexture;
    }

    @Override
    public DynamicTexture planariumview$getTexture() {
        return lightTexture;
    }

    @Override
    public NativeImage planariumview$getLightPixels() {
        return lightPixels;
    }

    @Override
    public ResourceLocation planariumview$getLocation() {
        return lightTextureLocation;
    }

    @Override
    public void planariumview$setLocation(ResourceLocation location) {
        lightTextureLocation = location;
    }
}

// Stand-in for Minecraft's LightTexture, written for this project's callers: the lightmap (a
// 16 x 16 dynamic texture) and the packing of block and sky light into one int.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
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

    public void turnOnLightLayer() {
        lightLayerOn = true;
    }

    public void turnOffLightLayer() {
        lightLayerOn = false;
    }
}

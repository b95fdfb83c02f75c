// Stand-in for Minecraft's LightTexture, written for this project's callers: the lightmap (a
// 16 x 16 dynamic texture, block light across, sky light down, worked out plainly from the client
// level's sky darkness when marked each tick) and the packing of block and sky light into one int. It carries the
// project's accessor (mixin.client.LightTextureAccessor) as the mixin gives it in the game.
package net.minecraft.client.renderer;

import com.fenrimex.planariumview.mixin.client.LightTextureAccessor;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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

    /** Marks the lightmap for a recompute; the game does it each client tick. */
    public void tick() {
        updateLightTexture = true;
    }

    /** Recomputes the lightmap when it was marked for it, and uploads it: each cell the brighter of
     *  its sky light (dimmed by the sky's darkness, full in a flash) and its warmer block light. */
    public void updateLightTexture(float partialTick) {
        if (!updateLightTexture) return;
        updateLightTexture = false;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        DimensionType type = level.dimensionType();
        float daylight = level.getSkyFlashTime() > 0 ? 1.0F : level.getSkyDarken(partialTick) * 0.95F + 0.05F;
        boolean bright = level.effects().forceBrightLightmap();
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float s = getBrightness(type, sky) * daylight;
                float b = getBrightness(type, block) * 1.5F;
                int color = 0xFF000000;
                float[] channels = {Math.max(s * 0.95F, b), Math.max(s * 0.95F, b * 0.85F), Math.max(s, b * 0.7F)};
                for (int i = 0; i < 3; i++) {
                    float c = bright ? channels[i] * 0.75F + 0.25F : channels[i];
                    color |= (int) (Math.clamp(c, 0.0F, 1.0F) * 255.0F) << i * 8;
                }
                lightPixels.setPixelRGBA(block, sky, color);
            }
        }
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

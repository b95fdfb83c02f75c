// Stand-in for Minecraft's FogRenderer, written for this project's callers: the fog modes and the
// fog colour, worked out as the game does: the biome's fog colour at the camera through the level's
// effects at the sky's brightness, turned toward the sky's colour, darkened by rain and thunder,
// and under water by the eyes' adjustment; NeoForge's event may change it; the shader fog takes it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;

    /** The fog and clear colour of the frame. */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                  float darkenWorldAmount) {
        Vec3 sky = level.getSkyColor(camera.getPosition(), partialTick);
        float brightness = Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * (float) (Math.PI * 2)) * 2.0F + 0.5F,
                0.0F, 1.0F);
        int biomeFog = level.getBiomeManager().getBiome(BlockPos.containing(camera.getPosition())).value().getFogColor();
        Vec3 fog = level.effects().getBrightnessDependentFogColor(Vec3.fromRGB24(biomeFog), brightness);
        // The farther the render distance, the less the fog turns toward the sky's colour.
        float toSky = 1.0F - (float) Math.pow(0.25F + 0.75F * renderDistance / 32.0F, 0.25);
        float red = (float) (fog.x + (sky.x - fog.x) * toSky);
        float green = (float) (fog.y + (sky.y - fog.y) * toSky);
        float blue = (float) (fog.z + (sky.z - fog.z) * toSky);
        float rain = level.getRainLevel(partialTick);
        if (rain > 0.0F) {
            red *= 1.0F - rain * 0.5F;
            green *= 1.0F - rain * 0.5F;
            blue *= 1.0F - rain * 0.4F;
        }
        float thunder = level.getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            red *= 1.0F - thunder * 0.5F;
            green *= 1.0F - thunder * 0.5F;
            blue *= 1.0F - thunder * 0.5F;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        float vision = camera.getFluidInCamera() == FogType.WATER && player != null ? player.getWaterVision() : 1.0F;
        ViewportEvent.ComputeFogColor event = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera,
                partialTick, red * vision, green * vision, blue * vision));
        fogRed = event.getRed();
        fogGreen = event.getGreen();
        fogBlue = event.getBlue();
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    /** The level's fog colour into the shader fog. */
    public static void levelFogColor() {
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue, 1.0F);
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}

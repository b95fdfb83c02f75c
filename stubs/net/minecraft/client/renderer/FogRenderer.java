// Stand-in for Minecraft's FogRenderer, written for this project's callers: the fog modes and the
// fog colour.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class FogRenderer {
    /** The fog and clear colour: the sky's, and under water darker until the eyes adjust. */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                  float darkenWorldAmount) {
        Vec3 color = level.getSkyColor(camera.getPosition(), partialTick);
        LocalPlayer player = Minecraft.getInstance().player;
        float vision = camera.getFluidInCamera() == FogType.WATER && player != null ? player.getWaterVision() : 1.0F;
        RenderSystem.clearColor((float) color.x * vision, (float) color.y * vision, (float) color.z * vision, 0.0F);
    }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}

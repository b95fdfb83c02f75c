// Stand-in for Minecraft's OverlayTexture, written for this project's callers.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** u 0, v 10: no hurt or white overlay. */
    public static final int NO_OVERLAY = 10 << 16;
}

// Stand-in for Falling Leaves' LeafUtil, written for this project's callers: a leaf's colour, the
// average of its texture's opaque pixels, times the block's tint (-1: none), as red, green, blue
// from 0 to 1.
package de.cheaterpaul.fallingleaves.util;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public final class LeafUtil {
    private LeafUtil() {
    }

    static double[] calculateLeafColor(ResourceLocation texture, NativeImage image, int tint) {
        double r = 0, g = 0, b = 0;
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int abgr = image.getPixelRGBA(x, y);
                if ((abgr >>> 24) == 0) continue;
                r += (abgr & 0xFF) / 255.0;
                g += (abgr >> 8 & 0xFF) / 255.0;
                b += (abgr >> 16 & 0xFF) / 255.0;
                n++;
            }
        }
        double[] color = n == 0 ? new double[] {1, 1, 1} : new double[] {r / n, g / n, b / n};
        if (tint != -1) {
            color[0] *= (tint >> 16 & 0xFF) / 255.0;
            color[1] *= (tint >> 8 & 0xFF) / 255.0;
            color[2] *= (tint & 0xFF) / 255.0;
        }
        return color;
    }
}

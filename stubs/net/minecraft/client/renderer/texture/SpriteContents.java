// Stand-in for Minecraft's SpriteContents, written for this project's callers: a sprite's name and
// image with its size, and its mip levels (the first, the image itself).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    final NativeImage originalImage;
    final NativeImage[] byMipLevel;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.originalImage = image;
        this.byMipLevel = new NativeImage[] {image};
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }
}

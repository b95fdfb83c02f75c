// Stand-in for Minecraft's ResourceManager, written for this project's callers: the loaded
// resource packs' files. EMPTY holds none, so opening any file fails as for a missing one. GAME is
// the game's own pack, whose art is not here: each of its textures opens as a blank placeholder (a
// plain white PNG), and any other file is missing.
package net.minecraft.server.packs.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager EMPTY = location -> {
        throw new FileNotFoundException(location.toString());
    };

    ResourceManager GAME = location -> {
        if (!location.getNamespace().equals("minecraft") || !location.getPath().startsWith("textures/")
                || !location.getPath().endsWith(".png")) {
            return EMPTY.open(location);
        }
        BufferedImage blank = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16 * 16; i++) blank.setRGB(i % 16, i / 16, 0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(blank, "png", png);
        return new ByteArrayInputStream(png.toByteArray());
    };

    InputStream open(ResourceLocation location) throws IOException;
}

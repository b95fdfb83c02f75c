// Stand-in for Minecraft's TextureManager, written for this project's callers: the textures
// registered by location; the atlases are made on first use.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return (TextureAtlas) textures.computeIfAbsent(location, TextureAtlas::new);
    }
}

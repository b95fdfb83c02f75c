// Stand-in for Minecraft's TextureAtlas, written for this project's callers: sprites by name, as
// the host's resource loading stitches them; a name without a sprite of its own gets the atlas's
// "missingno" sprite.
package net.minecraft.client.renderer.texture;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, new SpriteContents(ResourceLocation.withDefaultNamespace("missingno"), null));
    }

    public ResourceLocation location() {
        return location;
    }

    /** The sprites stitched into the atlas, in place of those it held. */
    public void upload(Collection<SpriteContents> contents) {
        sprites.clear();
        contents.forEach(sprite -> sprites.put(sprite.name(), new TextureAtlasSprite(location, sprite)));
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.getOrDefault(name, missing);
    }
}

// Stand-in for Minecraft's TextureAtlasSprite, written for this project's callers: a sprite of an
// atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation atlas, SpriteContents contents) {
        this.atlas = atlas;
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}

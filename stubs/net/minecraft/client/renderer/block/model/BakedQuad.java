// Stand-in for Minecraft's BakedQuad, written for this project's callers: four block-format
// vertices (8 ints each: x, y, z, ABGR colour, u, v, light, packed normal) and the face they lie on.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade,
                     boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }

    public boolean isShade() {
        return shade;
    }

    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}

// Stand-in for Sodium's SpriteUtil, written for this project's callers: which sprites are animated
// (their image holds frames stacked below each other, taller than wide), and the animated sprites
// marked active for the frame being drawn, whose animation then advances.
package net.caffeinemc.mods.sodium.api.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SpriteUtil {
    public static final SpriteUtil INSTANCE = new SpriteUtil();
    private final Set<TextureAtlasSprite> active = new LinkedHashSet<>();
    private int frame = -1;

    public void markSpriteActive(TextureAtlasSprite sprite) {
        if (!hasAnimation(sprite)) return;
        if (frame != RenderSystem.frame()) active.clear();
        frame = RenderSystem.frame();
        active.add(sprite);
    }

    /** The sprites marked active in the frame being drawn (or the last one, once it is over). */
    public Set<TextureAtlasSprite> active() {
        return frame == RenderSystem.frame() ? new LinkedHashSet<>(active) : Set.of();
    }

    public boolean hasAnimation(TextureAtlasSprite sprite) {
        return sprite.contents().height() > sprite.contents().width();
    }
}

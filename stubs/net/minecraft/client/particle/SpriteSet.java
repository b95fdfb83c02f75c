// Stand-in for Minecraft's SpriteSet, written for this project's callers: the sprites of a
// particle type, by age or at random.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite get(RandomSource random);
}

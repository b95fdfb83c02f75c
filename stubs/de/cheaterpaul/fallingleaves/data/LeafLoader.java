// Stand-in for Falling Leaves' LeafLoader, written for this project's callers: the settings of the
// leaf blocks it knows, and the sprites of each leaf type (a leaf and a needle, as small images);
// snow sprites from a leaf type's.
package de.cheaterpaul.fallingleaves.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.platform.NativeImage;
import de.cheaterpaul.fallingleaves.config.LeafSettingsEntry;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class LeafLoader {
    private static final ResourceLocation ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final Map<ResourceLocation, LeafSettingsEntry> SETTINGS = Map.of(
            ResourceLocation.withDefaultNamespace("spruce_leaves"), new LeafSettingsEntry(1.0, true, Optional.empty()),
            ResourceLocation.withDefaultNamespace("cherry_leaves"), new LeafSettingsEntry(2.0, false,
                    Optional.of(ResourceLocation.fromNamespaceAndPath("fallingleaves", "default"))));
    private static final Map<ResourceLocation, SpriteSet> SPRITES = new HashMap<>();

    static {
        SPRITES.put(ResourceLocation.fromNamespaceAndPath("fallingleaves", "default"), sprites("default", 0xFF4C8C2F, 3));
        SPRITES.put(ResourceLocation.fromNamespaceAndPath("fallingleaves", "conifer"), sprites("conifer", 0xFF2F5C3A, 1));
    }

    private LeafLoader() {
    }

    public static LeafSettingsEntry getLeafSetting(ResourceLocation block) {
        return SETTINGS.get(block);
    }

    public static SpriteSet getSpriteForLeafType(ResourceLocation type) {
        return SPRITES.get(type);
    }

    /** White flakes for the snow falling from leaves of a leaf type's sprites. */
    public static SpriteSet getSnowParticleProvider(SpriteSet leaves) {
        return sprites(leaves.get(0, 1).contents().name().getPath() + "_snow", 0xFFFFFFFF, 1);
    }

    /** A set of one sprite: a square of the colour (ABGR), width pixels wide, on a clear image of 4. */
    private static SpriteSet sprites(String name, int abgr, int width) {
        NativeImage image = new NativeImage(4, 4, true);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < width; y++) image.setPixelRGBA(x, y, abgr);
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(ATLAS,
                new SpriteContents(ResourceLocation.fromNamespaceAndPath("fallingleaves", name), image));
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return sprite;
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprite;
            }
        };
    }
}

// Stand-in for Minecraft's BiomeColors, written for this project's callers: the biome colour
// resolvers of grass, foliage and water.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public final class BiomeColors {
    // Grass and foliage are not final: the season mod's access transformer opens them for
    // replacement, as the project expects.
    public static ColorResolver GRASS_COLOR_RESOLVER = (biome, x, z) -> biome.getGrassColor(x, z);
    public static ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> biome.getWaterColor();

    private BiomeColors() {
    }
}

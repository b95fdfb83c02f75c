// Stand-in for Minecraft's BiomeResolver, written for this project's callers: the biome of a quart
// cell, for filling a section.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}

// Stand-in for Minecraft's ColorResolver, written for this project's callers: a biome colour at a
// column.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}

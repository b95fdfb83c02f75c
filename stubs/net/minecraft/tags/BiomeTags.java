// Stand-in for Minecraft's BiomeTags, written for this project's callers: names of biome tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> HAS_CLOSER_WATER_FOG = TagKey.create(Registries.BIOME,
            ResourceLocation.withDefaultNamespace("has_closer_water_fog"));

    private BiomeTags() {
    }
}

// Stand-in for Dynamic Surroundings, written for this project's callers: the ambience of each biome,
// a real one by its id, a synthetic one by its name.
package org.orecruncher.dsurround.config.libraries.impl;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.orecruncher.dsurround.config.BiomeInfo;
import org.orecruncher.dsurround.config.SyntheticBiome;

public class BiomeLibrary {
    private final Map<String, BiomeInfo> infos = new HashMap<>();

    public BiomeInfo getBiomeInfo(Holder<Biome> biome) {
        String name = biome.unwrapKey().map(k -> k.location().toString()).orElse("unknown");
        return infos.computeIfAbsent(name, n -> BiomeInfo.of(n, false));
    }

    public BiomeInfo getBiomeInfo(SyntheticBiome biome) {
        return infos.computeIfAbsent(biome.name(), n -> BiomeInfo.of(n, biome == SyntheticBiome.CAVE));
    }
}

// Stand-in for Dynamic Surroundings, written for this project's callers: a biome as the mod's
// ambience sees it, with the loop it plays there.
package org.orecruncher.dsurround.config;

import net.minecraft.resources.ResourceLocation;

public record BiomeInfo(String name, ResourceLocation loop, boolean isCave) {
    /** The ambience of a biome, a synthetic one or a cave: its loop is dsurround:ambient.NAME. */
    public static BiomeInfo of(String name, boolean cave) {
        String path = name.replace(':', '.').toLowerCase(java.util.Locale.ROOT);
        return new BiomeInfo(name, ResourceLocation.fromNamespaceAndPath("dsurround", "ambient." + path), cave);
    }
}

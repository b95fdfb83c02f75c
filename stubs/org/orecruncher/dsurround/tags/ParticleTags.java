// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's particle type
// tags (the particles the wind blows).
package org.orecruncher.dsurround.tags;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class ParticleTags {
    public static final TagKey<ParticleType<?>> WIND_BLOWN =
            TagKey.create(Registries.PARTICLE_TYPE, ResourceLocation.fromNamespaceAndPath("dsurround", "wind_blown"));

    private ParticleTags() {
    }
}

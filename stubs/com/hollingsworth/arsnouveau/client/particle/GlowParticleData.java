// Stand-in for Ars Nouveau's GlowParticleData, written for this project's callers: the options of a
// glow particle of a colour.
package com.hollingsworth.arsnouveau.client.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record GlowParticleData(ParticleColor color) implements ParticleOptions {
    public static final ParticleType<GlowParticleData> TYPE = new ParticleType<>(false);

    public static ParticleOptions createData(ParticleColor color) {
        return new GlowParticleData(color);
    }

    @Override
    public ParticleType<?> getType() {
        return TYPE;
    }
}

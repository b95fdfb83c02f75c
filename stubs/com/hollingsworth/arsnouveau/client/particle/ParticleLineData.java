// Stand-in for Ars Nouveau's ParticleLineData, written for this project's callers: the options of a
// line particle of a colour, size and age.
package com.hollingsworth.arsnouveau.client.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record ParticleLineData(ParticleColor color, float size, int age) implements ParticleOptions {
    public static final ParticleType<ParticleLineData> TYPE = new ParticleType<>(false);

    public static ParticleOptions createData(ParticleColor color, float size, int age) {
        return new ParticleLineData(color, size, age);
    }

    @Override
    public ParticleType<?> getType() {
        return TYPE;
    }
}

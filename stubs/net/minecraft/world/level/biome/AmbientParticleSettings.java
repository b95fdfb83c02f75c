// Stand-in for Minecraft's AmbientParticleSettings, written for this project's callers: the
// particles a biome lets float in the air, and how often.
package net.minecraft.world.level.biome;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

public class AmbientParticleSettings {
    private final ParticleOptions options;
    private final float probability;

    public AmbientParticleSettings(ParticleOptions options, float probability) {
        this.options = options;
        this.probability = probability;
    }

    public ParticleOptions getOptions() {
        return options;
    }

    public boolean canSpawn(RandomSource random) {
        return random.nextFloat() <= probability;
    }
}

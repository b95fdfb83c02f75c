// Stand-in for Create Aeronautics' hot air ember particle options, written for this project's
// callers: an ember, of soul fire or not.
package dev.eriksonn.aeronautics.content.particle;

import dev.eriksonn.aeronautics.Aeronautics;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public record HotAirEmberParticleData(boolean soul) implements ParticleOptions {
    @Override
    public ParticleType<?> getType() {
        return Aeronautics.HOT_AIR_EMBER;
    }
}

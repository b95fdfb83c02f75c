// Stand-in for Minecraft's ParticleOptions, written for this project's callers: what a particle to
// make is, by its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}

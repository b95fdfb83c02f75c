// Stand-in for Minecraft's Climate, written for this project's callers: the climate sampler handed
// to biome resolvers.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
    }
}

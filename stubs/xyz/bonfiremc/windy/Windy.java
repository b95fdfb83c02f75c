// Stand-in for Windy, written for this project's callers: the mod's entry. Loading it adds its
// two wind particle types to the game's registries and their provider to the particle engine: a
// streak drifting with its motion, faster for strong wind.
package xyz.bonfiremc.windy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Windy {
    public static final SimpleParticleType WIND = type("wind");
    public static final SimpleParticleType STRONG_WIND = type("strong_wind");

    static {
        for (SimpleParticleType type : new SimpleParticleType[] {WIND, STRONG_WIND}) {
            double speed = type == STRONG_WIND ? 0.6 : 0.3;
            Minecraft.getInstance().particleEngine.register(type, (o, x, y, z, vx, vy, vz) -> new Gust(x, y, z, speed));
        }
    }

    private Windy() {
    }

    private static SimpleParticleType type(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.fromNamespaceAndPath("windy", name),
                new SimpleParticleType(false));
    }

    /** A gust along the x axis, passing through blocks. */
    private static final class Gust extends TextureSheetParticle {
        Gust(double x, double y, double z, double speed) {
            super(Minecraft.getInstance().level, x, y, z, speed, 0.0, speed * 0.2);
            hasPhysics = false;
            lifetime = 40 + random.nextInt(40);
        }
    }
}

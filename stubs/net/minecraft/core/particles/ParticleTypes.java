// Stand-in for Minecraft's ParticleTypes, written for this project's callers: the game's particle
// types, registered under their ids, and how particle options cross the network.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType BUBBLE = register("bubble");
    public static final SimpleParticleType BUBBLE_COLUMN_UP = register("bubble_column_up");
    public static final SimpleParticleType BUBBLE_POP = register("bubble_pop");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = register("campfire_signal_smoke");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType CURRENT_DOWN = register("current_down");
    public static final SimpleParticleType DOLPHIN = register("dolphin");
    public static final SimpleParticleType DRIPPING_LAVA = register("dripping_lava");
    public static final SimpleParticleType DRIPPING_WATER = register("dripping_water");
    /** A mob's effect, in the effect's colour (the stand-in's particles have none). */
    public static final SimpleParticleType ENTITY_EFFECT = register("entity_effect");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType FALLING_LAVA = register("falling_lava");
    public static final SimpleParticleType FALLING_WATER = register("falling_water");
    public static final SimpleParticleType LANDING_LAVA = register("landing_lava");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType GLOW_SQUID_INK = register("glow_squid_ink");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType LAVA = register("lava");
    public static final SimpleParticleType POOF = register("poof");
    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType RAIN = register("rain");
    public static final SimpleParticleType SMALL_FLAME = register("small_flame");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame");
    public static final SimpleParticleType SQUID_INK = register("squid_ink");
    public static final SimpleParticleType UNDERWATER = register("underwater");

    /** The type's number in the registry; the stand-in's types are all simple ones, their own options. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buf, options) -> buf.writeVarInt(BuiltInRegistries.PARTICLE_TYPE.getId(options.getType())),
            buf -> (ParticleOptions) BuiltInRegistries.PARTICLE_TYPE.getHolder(buf.readVarInt()).orElseThrow().value());

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        // Every type is made with overrideLimiter false; Minecraft registers some with true,
        // explosion among them.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name),
                new SimpleParticleType(false));
    }
}

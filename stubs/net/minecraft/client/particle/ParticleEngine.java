// Stand-in for Minecraft's ParticleEngine, written for this project's callers: keeps the particles
// added (in order), makes particles through the providers registered per type (the game's types
// get theirs when the engine is made), ticks them, and draws them sheet by sheet.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, Provider> providers = new HashMap<>();
    private final Map<String, Integer> made = new java.util.TreeMap<>();
    /** The light each particle was last drawn with, as it answered. */
    private final Map<Particle, Integer> drawnLight = new java.util.WeakHashMap<>();
    /** The sprites of each particle type, by its id. */
    private final Map<ResourceLocation, SpriteSet> spriteSets = new HashMap<>();

    /** Makes the particles of one type (the host's particle providers). */
    public interface Provider {
        Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz);
    }

    public ParticleEngine() {
        register(ParticleTypes.BUBBLE, (o, x, y, z, vx, vy, vz) -> new BubbleParticle(level(), x, y, z, vx, vy, vz));
        register(ParticleTypes.BUBBLE_COLUMN_UP, (o, x, y, z, vx, vy, vz) ->
                new BubbleColumnUpParticle(level(), x, y, z, vx, vy, vz));
        register(ParticleTypes.CURRENT_DOWN, (o, x, y, z, vx, vy, vz) ->
                new WaterCurrentDownParticle(level(), x, y, z, vx, vy, vz));
        for (ParticleType<?> flame : List.of(ParticleTypes.FLAME, ParticleTypes.SMALL_FLAME, ParticleTypes.SOUL_FIRE_FLAME)) {
            register(flame, (o, x, y, z, vx, vy, vz) -> new FlameParticle(level(), x, y, z, vx, vy, vz));
        }
        register(ParticleTypes.DRIPPING_WATER, (o, x, y, z, vx, vy, vz) ->
                new DripParticle.DripHangParticle(level(), x, y, z, 0.0, 0.0, 0.0, ParticleTypes.FALLING_WATER));
        register(ParticleTypes.FALLING_WATER, (o, x, y, z, vx, vy, vz) ->
                new DripParticle.FallAndLandParticle(level(), x, y, z, 0.0, 0.0, 0.0, ParticleTypes.RAIN));
        register(ParticleTypes.RAIN, (o, x, y, z, vx, vy, vz) -> new WaterDropParticle(level(), x, y, z, vx, vy, vz));
        register(ParticleTypes.DRIPPING_LAVA, (o, x, y, z, vx, vy, vz) ->
                new DripParticle.DripHangParticle(level(), x, y, z, 0.0, 0.0, 0.0, ParticleTypes.FALLING_LAVA));
        register(ParticleTypes.FALLING_LAVA, (o, x, y, z, vx, vy, vz) ->
                new DripParticle.FallAndLandParticle(level(), x, y, z, 0.0, 0.0, 0.0, ParticleTypes.LANDING_LAVA));
        // The campfire's smoke and the effects' swirls, as the game's classes.
        register(ParticleTypes.CAMPFIRE_COSY_SMOKE, (o, x, y, z, vx, vy, vz) ->
                new CampfireSmokeParticle(level(), x, y, z, vx, vy, vz));
        register(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, (o, x, y, z, vx, vy, vz) ->
                new CampfireSmokeParticle(level(), x, y, z, vx, vy, vz));
        register(ParticleTypes.ENTITY_EFFECT, (o, x, y, z, vx, vy, vz) -> new SpellParticle(level(), x, y, z, vx, vy, vz));
        // The others: a sprite that drifts by its motion (smoke rising, lava falling) and ages.
        for (ParticleType<?> type : List.of(ParticleTypes.BUBBLE_POP, ParticleTypes.CRIT, ParticleTypes.DOLPHIN,
                ParticleTypes.EXPLOSION, ParticleTypes.GLOW, ParticleTypes.GLOW_SQUID_INK, ParticleTypes.LARGE_SMOKE,
                ParticleTypes.LANDING_LAVA, ParticleTypes.LAVA, ParticleTypes.POOF, ParticleTypes.PORTAL, ParticleTypes.SMOKE, ParticleTypes.SQUID_INK,
                ParticleTypes.UNDERWATER)) {
            float gravity = type == ParticleTypes.LAVA ? 0.75F : type == ParticleTypes.SMOKE
                    || type == ParticleTypes.LARGE_SMOKE ? -0.1F : 0.0F;
            register(type, (o, x, y, z, vx, vy, vz) -> new Plain(x, y, z, vx, vy, vz, gravity));
        }
    }

    private static net.minecraft.client.multiplayer.ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** A particle of a type with no class of its own. */
    private static final class Plain extends TextureSheetParticle {
        Plain(double x, double y, double z, double vx, double vy, double vz, float gravity) {
            super(level(), x, y, z, vx, vy, vz);
            this.gravity = gravity;
            this.lifetime = 8 + random.nextInt(12);
        }
    }

    public void register(ParticleType<?> type, Provider provider) {
        providers.put(type, provider);
    }

    /** The client's level changed: the last level's particles go with it. */
    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) {
        particles.clear();
    }

    public void add(Particle particle) {
        particles.add(particle);
    }

    /** The particle made for the options and added, or null when no provider makes that type. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy,
                                   double vz) {
        Provider provider = providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, x, y, z, vx, vy, vz);
        if (particle != null) {
            made.merge(net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType()).getPath(), 1,
                    Integer::sum);
            add(particle);
        }
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            tickParticle(particle);
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    private void tickParticle(Particle particle) {
        particle.tick();
    }

    public void render(LightTexture lightTexture, Camera camera, float partialTick, Frustum frustum,
                       Predicate<ParticleRenderType> sheets) {
        Map<ParticleRenderType, List<Particle>> bySheet = new HashMap<>();
        for (Particle particle : particles) {
            if (sheets.test(particle.getRenderType())) {
                bySheet.computeIfAbsent(particle.getRenderType(), ignored -> new ArrayList<>()).add(particle);
            }
        }
        for (Map.Entry<ParticleRenderType, List<Particle>> sheet : bySheet.entrySet()) {
            BufferBuilder buffer = sheet.getKey().begin(Tesselator.getInstance(), Minecraft.getInstance().getTextureManager());
            if (buffer == null) continue;
            for (Particle particle : sheet.getValue()) {
                particle.render(buffer, camera, partialTick);
                if (particle instanceof SingleQuadParticle) drawnLight.put(particle, particle.lastLight);
            }
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        }
    }

    /** How many particles each type's provider made, by the type's id path. */
    public Map<String, Integer> made() {
        return made;
    }

    /** The packed light each live particle was last drawn with. */
    public Map<Particle, Integer> drawnLight() {
        return drawnLight;
    }

    /** The live particles, oldest first. */
    public List<Particle> particles() {
        return List.copyOf(particles);
    }
}

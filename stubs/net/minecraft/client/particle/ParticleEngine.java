// Stand-in for Minecraft's ParticleEngine, written for this project's callers: keeps the particles
// added (in order), makes particles through the providers registered per type, ticks them, and
// draws them sheet by sheet.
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
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, Provider> providers = new HashMap<>();
    /** The sprites of each particle type, by its id. */
    private final Map<ResourceLocation, SpriteSet> spriteSets = new HashMap<>();

    /** Makes the particles of one type (the host's particle providers). */
    public interface Provider {
        Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz);
    }

    public void register(ParticleType<?> type, Provider provider) {
        providers.put(type, provider);
    }

    public void add(Particle particle) {
        particles.add(particle);
    }

    /** The particle made for the options and added, or null when no provider makes that type. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy,
                                   double vz) {
        Provider provider = providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, x, y, z, vx, vy, vz);
        if (particle != null) add(particle);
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
            for (Particle particle : sheet.getValue()) particle.render(buffer, camera, partialTick);
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        }
    }

    /** The live particles, oldest first. */
    public List<Particle> particles() {
        return List.copyOf(particles);
    }
}

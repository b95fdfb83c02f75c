package com.fenrimex.planariumview.client.scenery;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.AmbientParticleSettings;
import net.minecraft.world.level.biome.Biome;

/** Particules d'ambiance du biome, emises sur les blocs echantillonnes du decor. */
public final class SceneryAmbientParticles {

    private SceneryAmbientParticles() {}

    /** Une particule a emettre et sa position. */
    public record Emission(ParticleOptions options, double x, double y, double z) {}

    /** Un essai d'emission sur le bloc donne, selon les reglages du biome. */
    static void tick(LitRenderingWorld world, BlockPos pos, RandomSource random) {
        // Without biomes there are no settings to read, so nothing is emitted.
        if (!world.hasBiomes()) return;
        Optional<AmbientParticleSettings> ambient = world.getBiome(pos).value().getAmbientParticle();
        if (ambient.isEmpty()) return;
        Emission emission = sample(ambient.get(), pos, random);
        if (emission != null) {
            world.addParticle(emission.options(), emission.x(), emission.y(),
                    emission.z(), 0.0, 0.0, 0.0);
        }
    }

    /**
     * Tire au sort l'emission d'une particule dans le bloc ; {@code null} si
     * les reglages du biome n'en produisent pas cette fois.
     */
    public static Emission sample(AmbientParticleSettings ambient, BlockPos pos, RandomSource random) {
        // canSpawn rolls the biome's probability on the given random; a miss gives null and draws
        // no position.
        if (!ambient.canSpawn(random)) return null;
        // The position is uniform inside the block: each coordinate is the block's plus 0 to 1.
        return new Emission(ambient.getOptions(), pos.getX() + random.nextDouble(),
                pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble());
    }
}

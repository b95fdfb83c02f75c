package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.client.scenery.ClientView;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** L'effet de potion d'une copie de mob : les mêmes particules que {@code LivingEntity.tickEffects}
 * y émet, au même rythme. */
public final class MobEffects {

    /** L'accès aux particules d'effet d'une entité. */
    public interface PotionParticles {
        /**
         * Implemented on the entity itself. Entities that lack it are skipped by tick and return
         * null from sample.
         */
        List<ParticleOptions> planariumview$effectParticles();
        boolean planariumview$ambientEffects();
    }

    private MobEffects() {}

    /** Une fois sur 4 si visible (15 si invisible), 5× plus rare pour un effet ambiant. Tire au hasard
     * une seule particule par appel. */
    static void tick(LivingEntity entity) {
        if (!(entity instanceof PotionParticles data)) return;
        List<ParticleOptions> particles = data.planariumview$effectParticles();
        if (particles.isEmpty()) return;
        RandomSource random = entity.getRandom();
        // For example, visible and ambient gives 4 × 5 = 20, a one-in-20 chance. Invisible and
        // ambient gives 75.
        int interval = (entity.isInvisible() ? 15 : 4) * (data.planariumview$ambientEffects() ? 5 : 1);
        if (random.nextInt(interval) != 0) return;
        ParticleOptions particle = particles.get(random.nextInt(particles.size()));
        // The x and z offsets span plus or minus half the box width around the centre. The y
        // offset goes from the feet to the box height.
        double ox = (random.nextDouble() - 0.5) * entity.getBbWidth();
        double oy = random.nextDouble() * entity.getBbHeight();
        double oz = (random.nextDouble() - 0.5) * entity.getBbWidth();
        ClientView.onMobParticle(particle, entity.getX() + ox, entity.getY() + oy, entity.getZ() + oz);
    }

    /** La rotation Y à donner à la flamme d'une copie en feu : la rotation de la caméra ramenée dans le
     * repère de la scène, réduite à l'axe Y. */
    public static Quaternionf flameRotation(Matrix4f panorama, Quaternionf camera) {
        // The panorama matrix may carry scale, so the rotation is read unnormalized and then
        // normalized.
        Quaternionf scene = panorama.getUnnormalizedRotation(new Quaternionf()).normalize();
        // For a unit quaternion the conjugate is the inverse. This brings the camera rotation into
        // the scene's frame.
        Quaternionf rotation = scene.conjugate().mul(camera);
        return Mth.rotationAroundAxis(Mth.Y_AXIS, rotation, new Quaternionf());
    }

    /** Une particule à émettre, déjà tirée au hasard. */
    public record Emission(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z) {}

    /** Le cœur de l'effet : mêmes valeurs que {@code LivingEntity.tickEffects} (un sur 4, 15 si invisible,
     * 5× si ambiant), mêmes axes (la largeur de boîte sur x et z, la hauteur sur y). */
    public static Emission sample(LivingEntity entity, net.minecraft.util.RandomSource random) {
        // Same draw as tick, but with the caller's random source. Returns null whenever no
        // particle is emitted, so callers must check.
        if (!(entity instanceof PotionParticles data)) return null;
        List<ParticleOptions> particles = data.planariumview$effectParticles();
        if (particles.isEmpty()) return null;
        int interval = (entity.isInvisible() ? 15 : 4) * (data.planariumview$ambientEffects() ? 5 : 1);
        if (random.nextInt(interval) != 0) return null;
        ParticleOptions particle = particles.get(random.nextInt(particles.size()));
        return new Emission(particle,
                entity.getX() + (random.nextDouble() - 0.5) * entity.getBbWidth(),
                entity.getY() + random.nextDouble() * entity.getBbHeight(),
                entity.getZ() + (random.nextDouble() - 0.5) * entity.getBbWidth());
    }
}

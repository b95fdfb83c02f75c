/*
 * Produces client-side particles for aquatic mobs through a `Sink` callback: a two-sided trail
 * behind moving dolphins, one glow particle per call for glow squids, and 30-particle ink bursts
 * for squids. `tick` sends everything to `ClientView::onMobParticle` using the entity's random,
 * while `sample` and `ink` take the random and sink as arguments. Yaw and pitch are in degrees.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.client.scenery.ClientView;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.GlowSquid;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.phys.Vec3;

/**
 * Effets cosmetiques locaux des mobs aquatiques : traine des dauphins, lueur des calmars luisants et jets d'encre.
 */
public final class AquaticEffects {
    private AquaticEffects() {
    }

    static void tick(LivingEntity entity, float yaw, float pitch, float bodyYaw, int inkBursts) {
        sample(entity, yaw, pitch, entity.getRandom(), ClientView::onMobParticle);
        // `inkBursts` is the number of 30-particle bursts to emit in this call; zero or a
        // non-squid emits none.
        if (inkBursts > 0 && entity instanceof Squid squid) {
            for (int i = 0; i < inkBursts; i++) {
                ink(squid, bodyYaw, entity.getRandom(), ClientView::onMobParticle);
            }
        }
    }

    public static void sample(LivingEntity entity, float yaw, float pitch, RandomSource random,
            Sink sink) {
        // The trail appears only for a dolphin with AI that is in water with a squared speed above
        // 0.03, which is about 0.17 blocks per tick.
        if (entity instanceof Dolphin dolphin && !dolphin.isNoAi() && entity.isInWater()
                && entity.getDeltaMovement().lengthSqr() > 0.03D) {
            Vec3 look = Vec3.directionFromRotation(pitch, yaw);
            // (cos yaw, sin yaw) is horizontal and perpendicular to the look direction's
            // horizontal part, so the two points sit 0.3 to either side of the body line.
            float sideX = Mth.cos(yaw * Mth.DEG_TO_RAD) * 0.3F;
            float sideZ = Mth.sin(yaw * Mth.DEG_TO_RAD) * 0.3F;
            // Distance behind falls in (0.5, 1.2] and is drawn once, so every particle in this
            // call shares it.
            float behind = 1.2F - random.nextFloat() * 0.7F;
            // Each pass emits the same mirrored pair of points, giving four particles per call.
            for (int i = 0; i < 2; i++) {
                sink.emit(ParticleTypes.DOLPHIN, entity.getX() - look.x * behind + sideX,
                        entity.getY() - look.y,
                        entity.getZ() - look.z * behind + sideZ, 0.0D, 0.0D, 0.0D);
                sink.emit(ParticleTypes.DOLPHIN, entity.getX() - look.x * behind - sideX,
                        entity.getY() - look.y,
                        entity.getZ() - look.z * behind - sideZ, 0.0D, 0.0D, 0.0D);
            }
        }
        if (entity instanceof GlowSquid) {
            // Spawns within ±0.6 bounding-box widths horizontally and anywhere over the box
            // height.
            sink.emit(ParticleTypes.GLOW,
                    entity.getX() + (random.nextDouble() * 2.0D - 1.0D) * entity.getBbWidth() * 0.6D,
                    entity.getY() + random.nextDouble() * entity.getBbHeight(),
                    entity.getZ() + (random.nextDouble() * 2.0D - 1.0D) * entity.getBbWidth() * 0.6D,
                    0.0D, 0.0D, 0.0D);
        }
    }

    public static void ink(Squid squid, float bodyYaw, RandomSource random, Sink sink) {
        // The squid's body pitch and the negated body yaw rotate a straight-down vector. The burst
        // origin lies one block along that vector from a point half a block above the feet.
        float pitch = squid.xBodyRot * Mth.DEG_TO_RAD;
        float yaw = -bodyYaw * Mth.DEG_TO_RAD;
        Vec3 origin = new Vec3(0.0D, -1.0D, 0.0D).xRot(pitch).yRot(yaw)
                .add(squid.getX(), squid.getY() + 0.5D, squid.getZ());
        ParticleOptions type = squid instanceof GlowSquid
                ? ParticleTypes.GLOW_SQUID_INK
                : ParticleTypes.SQUID_INK;
        for (int i = 0; i < 30; i++) {
            // Jitters the down direction by up to ±0.3 on x and z, applies the same rotation, and
            // scales it to a length factor in [0.03, 0.23).
            Vec3 velocity = new Vec3(random.nextFloat() * 0.6D - 0.3D, -1.0D,
                    random.nextFloat() * 0.6D - 0.3D).xRot(pitch).yRot(yaw)
                    .scale((0.3D + random.nextFloat() * 2.0D) * 0.1D);
            sink.emit(type, origin.x, origin.y, origin.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /**
     * Receives the particle type, its position, and its velocity or motion components.
     */
    @FunctionalInterface
    public interface Sink {
        void emit(ParticleOptions particle, double x, double y, double z, double dx, double dy,
                double dz);
    }
}

/*
 * Emits two portal particles per call around each enderman or endermite and nothing for other
 * entities. `tick` sends them to `ClientView::onMobParticle`, while `sample` takes the random
 * source and sink directly; positions come from the entity's own random and velocities from the
 * given one.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.client.scenery.ClientView;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;

/** Particules d'ambiance purement clientes : portails autour des endermen et des endermites. */
public final class AmbientEffects {
    private AmbientEffects() {
    }

    static void tick(LivingEntity entity) {
        sample(entity, entity.getRandom(), ClientView::onMobParticle);
    }

    public static void sample(LivingEntity entity, RandomSource random,
            AquaticEffects.Sink sink) {
        if (!(entity instanceof EnderMan) && !(entity instanceof Endermite)) {
            return;
        }
        // Lowers enderman particles by a quarter block.
        double yOffset = entity instanceof EnderMan ? -0.25D : 0.0D;
        for (int i = 0; i < 2; i++) {
            // Velocity x and z fall in [-1, 1) and y in (-1, 0], so the particles drift downward.
            sink.emit(ParticleTypes.PORTAL, entity.getRandomX(0.5D), entity.getRandomY() + yOffset,
                    entity.getRandomZ(0.5D), (random.nextDouble() - 0.5D) * 2.0D, -random.nextDouble(),
                    (random.nextDouble() - 0.5D) * 2.0D);
        }
    }
}

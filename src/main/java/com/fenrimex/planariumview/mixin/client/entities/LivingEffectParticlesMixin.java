/*
 * Reads two values that LivingEntity keeps in its synched entity data, using the class's own
 * private keys, and exposes them through the MobEffects.PotionParticles interface that this mixin
 * adds to every living entity.
 */
package com.fenrimex.planariumview.mixin.client.entities;

import com.fenrimex.planariumview.client.scenery.entities.MobEffects;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Reads the synced effect particles and the ambient-effect flag of a living entity. */
@Mixin(LivingEntity.class)
public abstract class LivingEffectParticlesMixin implements MobEffects.PotionParticles {

    @Shadow @Final private static EntityDataAccessor<List<ParticleOptions>> DATA_EFFECT_PARTICLES;
    @Shadow @Final private static EntityDataAccessor<Boolean> DATA_EFFECT_AMBIENCE_ID;

    @Override
    public List<ParticleOptions> planariumview$effectParticles() {
        // The cast through Object is needed because the mixin class is not a LivingEntity at
        // compile time, while at runtime this is the entity itself.
        return ((LivingEntity) (Object) this).getEntityData().get(DATA_EFFECT_PARTICLES);
    }

    @Override
    public boolean planariumview$ambientEffects() {
        return ((LivingEntity) (Object) this).getEntityData().get(DATA_EFFECT_AMBIENCE_ID);
    }
}

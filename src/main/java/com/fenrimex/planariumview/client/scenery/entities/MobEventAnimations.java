package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.mixin.client.entities.HoglinAnimationAccessor;
import com.fenrimex.planariumview.mixin.client.entities.IronGolemAnimationAccessor;
import com.fenrimex.planariumview.mixin.client.entities.RavagerAnimationAccessor;
import com.fenrimex.planariumview.mixin.client.entities.SheepAnimationAccessor;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.slf4j.Logger;

/** Joue chez la copie les animations déclenchées par les événements d'entité du serveur.
 *
 *  <p>Certaines de ces animations reposent sur des compteurs de tick de l'entité, que la copie ne fait
 *  pas avancer d'elle-même ; ils sont donc décrémentés ici, bornés à zéro.
 *
 *  <p>Les événements sont rejoués en silence ({@code setSilent}) pour que la copie n'émette aucun son. */
public final class MobEventAnimations {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MobEventAnimations() {}

    public static void tick(LivingEntity entity, List<Integer> events) {
        // Events play before the countdown. A counter an event sets this tick is therefore already
        // lowered by one when this returns.
        for (int id : events) play(entity, id);
        countDown(entity);
    }

    /** Relaie un événement visuel (voir {@link MobAnimations#visualEvent}) à
     * {@code LivingEntity.handleEntityEvent}, la copie restant silencieuse pendant l'appel. */
    private static void play(LivingEntity entity, int id) {
        if (!MobAnimations.visualEvent(entity, id)) return;
        // The previous silent flag is restored in finally, even if handleEntityEvent throws.
        boolean silent = entity.isSilent();
        try {
            entity.setSilent(true);
            // The id is narrowed to a byte, as handleEntityEvent expects.
            entity.handleEntityEvent((byte) id);
        } catch (RuntimeException e) {
            LOGGER.debug("[Planarium Panorama] Evenement {} d'une copie ignore", id, e);
        } finally {
            entity.setSilent(silent);
        }
    }

    private static void countDown(LivingEntity entity) {
        // An else-if chain: only the first matching accessor is counted down.
        if (entity instanceof IronGolemAnimationAccessor iron) {
            // Each counter is floored at zero, so repeated ticks never take it negative.
            iron.planariumview$setAttackAnimationTick(Math.max(0, iron.planariumview$getAttackAnimationTick() - 1));
            iron.planariumview$setOfferFlowerTick(Math.max(0, iron.planariumview$getOfferFlowerTick() - 1));
        } else if (entity instanceof RavagerAnimationAccessor ravager) {
            ravager.planariumview$setAttackTick(Math.max(0, ravager.planariumview$getAttackTick() - 1));
            ravager.planariumview$setStunnedTick(Math.max(0, ravager.planariumview$getStunnedTick() - 1));
        } else if (entity instanceof HoglinAnimationAccessor hoglin) {
            hoglin.planariumview$setAttackAnimationRemainingTicks(
                    Math.max(0, hoglin.planariumview$getAttackAnimationRemainingTicks() - 1));
        } else if (entity instanceof SheepAnimationAccessor sheep) {
            sheep.planariumview$setEatAnimationTick(Math.max(0, sheep.planariumview$getEatAnimationTick() - 1));
        }
    }

    /** Arrête les animations d'événement de la copie et remet ses compteurs à zéro. */
    public static void calm(LivingEntity entity) {
        // Warden animation states are not counters, so they are stopped here regardless of the
        // accessor chain below.
        if (entity instanceof Warden warden) {
            warden.attackAnimationState.stop(); // l'état de pose attaque
            warden.sonicBoomAnimationState.stop();
        }
        if (entity instanceof IronGolemAnimationAccessor iron) {
            iron.planariumview$setAttackAnimationTick(0);
            iron.planariumview$setOfferFlowerTick(0);
        } else if (entity instanceof RavagerAnimationAccessor ravager) {
            ravager.planariumview$setAttackTick(0);
            ravager.planariumview$setStunnedTick(0);
        } else if (entity instanceof HoglinAnimationAccessor hoglin) {
            hoglin.planariumview$setAttackAnimationRemainingTicks(0);
        } else if (entity instanceof SheepAnimationAccessor sheep) {
            sheep.planariumview$setEatAnimationTick(0);
        }
    }
}

package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.fenrimex.planariumview.mixin.client.entities.SceneryEntityAccessor;
import com.fenrimex.planariumview.mixin.client.entities.TntMinecartAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

/**
 * Rendu des bateaux et des mine-carts a TNT du monde exterieur : leur etat visuel
 * synchronise (pagaies, bulles, amorce) leur est applique via une interface injectee.
 * {@link #render} bascule {@code level} des vehicules sur le monde de la scene le temps
 * du rendu.
 */
public final class OutsideVehicles {

    private OutsideVehicles() {
    }

    /** Etat visuel d'un bateau, implemente sur {@link Boat} par un mixin. */
    public interface BoatVisuals {
        void planariumview$visuals(float leftPaddle, float rightPaddle, float bubbleAngle, boolean underwater);
    }

    /**
     * Animation propre d'un vehicule cote client : oscillation des bulles d'un
     * bateau, et retour progressif des secousses et degats d'un vehicule.
     */
    static final class Animation {
        private float bubble;
        private float previousBubble;

        void tick(Entity entity, OutsideMobsPayload.VehicleState visual) {
            previousBubble = bubble;
            // The bubble level rises by 0.05 per tick while bubbleTicks is positive and falls by
            // 0.1 otherwise, clamped to [0, 1]. A full rise takes 20 ticks and a full fall takes
            // 10. A null state counts as no bubbles.
            bubble = Mth.clamp(bubble + (visual != null && visual.bubbleTicks() > 0 ? 0.05F : -0.1F), 0.0F, 1.0F);
            if (entity instanceof VehicleEntity vehicle) {
                // The hurt time and damage count down by 1 each client tick, and damage never
                // drops below 0.
                if (vehicle.getHurtTime() > 0) {
                    vehicle.setHurtTime(vehicle.getHurtTime() - 1);
                }
                if (vehicle.getDamage() > 0.0F) {
                    vehicle.setDamage(Math.max(0.0F, vehicle.getDamage() - 1.0F));
                }
            }
        }

        void prepare(Entity entity, OutsideMobsPayload.VehicleState visual, double time,
                     float partialTick) {
            if (visual == null) {
                return;
            }
            if (entity instanceof Boat boat) {
                // The angle swings up to ±10 degrees at full bubble level and is scaled by the
                // bubble level interpolated over partialTick. For example, sin = 1 at level 0.5
                // gives 5 degrees.
                float angle = 10.0F * (float) Math.sin(0.5 * time) * Mth.lerp(partialTick, previousBubble, bubble);
                ((BoatVisuals) boat).planariumview$visuals(
                        visual.leftPaddle(), visual.rightPaddle(), angle, visual.underwater());
            } else if (entity instanceof MinecartTNT tnt) {
                ((TntMinecartAccessor) tnt).planariumview$setFuse(visual.fuse());
            }
        }
    }

    /**
     * Interpole l'etat visuel d'un vehicule entre deux snapshots. Une pagaie a
     * zero ou qui recule garde sa valeur de depart : la faire varier fabriquerait
     * un faux coup de rame. L'amorce n'est interpolee que si les deux sont connues.
     */
    static OutsideMobsPayload.VehicleState interpolate(OutsideMobsPayload.VehicleState before,
                                                       OutsideMobsPayload.VehicleState after,
                                                       float fraction) {
        if (before == null || after == null) {
            // If either snapshot is missing, the earlier one is returned unchanged, which is null
            // when it is the missing one.
            return before;
        }
        float left = before.leftPaddle() > 0.0F && after.leftPaddle() >= before.leftPaddle()
                ? Mth.lerp(fraction, before.leftPaddle(), after.leftPaddle()) : before.leftPaddle();
        float right = before.rightPaddle() > 0.0F && after.rightPaddle() >= before.rightPaddle()
                ? Mth.lerp(fraction, before.rightPaddle(), after.rightPaddle()) : before.rightPaddle();
        // A negative fuse on either side keeps the earlier value. Otherwise it is rounded after
        // lerp: 40 to 20 at fraction 0.5 gives 30.
        int fuse = before.fuse() >= 0 && after.fuse() >= 0
                ? Math.round(Mth.lerp(fraction, before.fuse(), after.fuse())) : before.fuse();
        // bubbleTicks and underwater are taken from the earlier snapshot and are not blended.
        return new OutsideMobsPayload.VehicleState(
                left, right, before.bubbleTicks(), before.underwater(), fuse);
    }

    public static void render(Entity entity, Level scenery, float partialTick,
                              PoseStack pose, MultiBufferSource buffers, int light, Quaternionf flameRotation) {
        // The level is captured before the swap so that finally restores it even if rendering
        // throws. Only VehicleEntity instances are swapped.
        Level original = entity.level();
        boolean vehicle = entity instanceof VehicleEntity;
        try {
            if (vehicle) {
                ((SceneryEntityAccessor) entity).planariumview$setLevel(scenery);
            }
            // Rendu delegue au helper partage.
            GiantEntities.render(entity, scenery, partialTick, pose, buffers, light, flameRotation);
        } finally {
            if (vehicle) {
                ((SceneryEntityAccessor) entity).planariumview$setLevel(original);
            }
        }
    }
}

package com.fenrimex.planariumview.client.scenery.entities;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Parrot;

/**
 * Battement d'ailes simule cote client pour les creatures de la scene exterieure.
 *
 * <ul>
 *   <li>{@link Chicken} et {@link Parrot} : amplitude montant de {@code 1.2}
 *       en l'air et descendant de {@code 0.3} sinon, clampee dans
 *       {@code [0, 1]}, et battement avance selon {@link #speed} ;</li>
 *   <li>{@link Bat} : etats pose/vol alternes selon
 *       {@link Bat#isResting()}.</li>
 * </ul>
 */
public final class OutsideWings {

    /** Vitesse de battement courante. */
    private float flapping = 1.0F;

    public OutsideWings() {
    }

    /** Avance l'animation d'une de ces entites d'un tick client, si elle s'y prete. */
    public void tick(Entity entity) {
        if (entity instanceof Chicken chicken) {
            chicken.oFlap = chicken.flap;
            chicken.oFlapSpeed = chicken.flapSpeed;
            // A parrot riding something counts as grounded, so its wing amplitude falls back.
            chicken.flapSpeed = amplitude(chicken.flapSpeed, !chicken.onGround());
            chicken.flapping = speed(chicken.onGround());
            // Only the chicken stores the speed in its own field. The parrot uses it directly.
            chicken.flap += chicken.flapping * 2.0F;
        } else if (entity instanceof Parrot parrot) {
            parrot.oFlap = parrot.flap;
            parrot.oFlapSpeed = parrot.flapSpeed;
            parrot.flapSpeed = amplitude(parrot.flapSpeed, !parrot.onGround() && !parrot.isPassenger());
            parrot.flap += speed(parrot.onGround()) * 2.0F;
        } else if (entity instanceof Bat bat) {
            if (bat.isResting()) {
                bat.flyAnimationState.stop();
                // startIfStopped leaves an animation that is already running alone, so it does not
                // restart every tick.
                bat.restAnimationState.startIfStopped(bat.tickCount);
            } else {
                bat.restAnimationState.stop();
                bat.flyAnimationState.startIfStopped(bat.tickCount);
            }
        }
    }

    /**
     * Amplitude d'aile : montee de {@code 1.2} en vol, descente de {@code 0.3}
     * sinon, clampee dans {@code [0, 1]}.
     */
    private static float amplitude(float previous, boolean flying) {
        // The amplitude moves up by 4 × 0.3 = 1.2 or down by 0.3. From 0, one airborne tick
        // already reaches the clamp at 1.
        return Mth.clamp(previous + (flying ? 4 : -1) * 0.3F, 0.0F, 1.0F);
    }

    /**
     * Vitesse de battement : relancee a {@code 1} en l'air, amortie de
     * {@code 0.9} a chaque tick.
     */
    private float speed(boolean onGround) {
        // flapping belongs to this instance, so every entity ticked through the same instance
        // shares and alters one speed.
        if (!onGround && flapping < 1.0F) {
            flapping = 1.0F;
        }
        // In the air this gives 0.9 every tick. On the ground it decays as 0.9, 0.81, 0.729 and so
        // on.
        flapping *= 0.9F;
        return flapping;
    }
}

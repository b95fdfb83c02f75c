/*
 * Defines the bounds, event kinds and record types that describe mob animation state on the wire,
 * plus a test for which entity event ids count as visual. The record constructors validate their
 * fields, so the payload decoders that build them throw on out-of-range values.
 */
package com.fenrimex.planariumview.core.network.entities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.warden.Warden;

/** Conventions for mob animation summaries. */
public final class MobAnimations {
    /**
     * MAX_EVENTS caps the event lists in both payloads; MAX_DURATION bounds every timer in
     * Snapshot and the duration in Event.
     */
    public static final int MAX_EVENTS = 512, MAX_DURATION = 12_000;

    public enum Kind { HURT, SWING, DEATH, POOF, INK, EVENT }

    public record Snapshot(int hurtTime, int hurtDuration, boolean dying, int deathTime,
            boolean swinging, boolean offHand, int swingTime, int swingDuration) {
        /**
         * swingTime may be -1, which the codec shifts by one before writing; swingDuration must be
         * at least 1, while the other timers allow 0.
         */
        public Snapshot {
            if (hurtTime < 0 || hurtTime > MAX_DURATION || hurtDuration < 0
                    || hurtDuration > MAX_DURATION || deathTime < 0 || deathTime > MAX_DURATION
                    || swingTime < -1 || swingTime > MAX_DURATION
                    || swingDuration < 1 || swingDuration > MAX_DURATION)
                throw new IllegalArgumentException("Invalid mob animation snapshot");
        }
    }

    public record Event(long sequence, int entityId, int tick, Kind kind, boolean offHand, int duration) {
        public Event {
            // entityId and tick are not range-checked here.
            if (sequence < 0 || kind == null || duration < 0 || duration > MAX_DURATION)
                throw new IllegalArgumentException("Invalid mob animation event");
        }
    }

    /**
     * Returns true only for the listed entity type and id pairs. The checks run in order, and any
     * other entity returns false.
     */
    public static boolean visualEvent(Entity entity, int id) {
        if (entity instanceof IronGolem) return id == 4 || id == 11 || id == 34;
        if (entity instanceof Ravager) return id == 4 || id == 39;
        if (entity instanceof Hoglin || entity instanceof Zoglin) return id == 4;
        if (entity instanceof Sheep) return id == 10;
        if (entity instanceof Warden) return id == 4 || id == 62;
        return false;
    }

    private MobAnimations() {}
}

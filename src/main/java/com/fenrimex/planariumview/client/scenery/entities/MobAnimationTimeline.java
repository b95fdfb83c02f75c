/*
 * Replays one mob's server animation history onto a local copy at a chosen scenery tick. Events
 * and snapshots are queued by tick, and advance() applies each one that is due in order. Each
 * change is aged by how far the clock has already moved past its tick, and the hurt, death and
 * swing counters are decayed over the remaining gap. Between ticks, callers drain the one-shot
 * results (hurt start, poof, ink bursts, entity events) or use apply() to copy the resulting pose
 * onto a LivingEntity.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.core.network.entities.MobAnimations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** Applies a single mob's animation history to a local LivingEntity at the current scenery tick. */
public final class MobAnimationTimeline {
    /**
     * A queued change carries exactly one of event or snapshot; order breaks ties between changes
     * on the same tick.
     */
    private record Change(int tick, long order, MobAnimations.Event event, MobAnimations.Snapshot snapshot) {}

    /**
     * Changes run by tick, then by order. Snapshots get Long.MAX_VALUE, so on a shared tick they
     * run after every event and overwrite it.
     */
    private final PriorityQueue<Change> pending = new PriorityQueue<>(
            Comparator.comparingInt(Change::tick).thenComparingLong(Change::order));
    /**
     * Events whose sequence is not above this are ignored, so duplicates and older resends never
     * queue twice.
     */
    private long lastSequence = -1;
    /**
     * Integer.MIN_VALUE means the clock has not started yet; the first advance sets it without
     * decaying any counters.
     */
    private int tick = Integer.MIN_VALUE;

    private int hurtTime;
    private int hurtDuration;
    private int deathTime;
    private int swingTime;
    private int swingDuration = 6;
    private boolean dying;
    private boolean swinging;
    private boolean offHand;
    private boolean ended;
    private boolean poof;
    private boolean hurtStarted;
    private int inkBursts;
    // Evenements d'entite recents (moins de 10 ticks), a rejouer sur la copie au tick courant.
    private final List<Integer> entityEvents = new ArrayList<>();
    private float attack;
    private float previousAttack;

    public void event(MobAnimations.Event event) {
        // For example, after sequence 7, both a resent 7 and a late 5 are dropped.
        if (event.sequence() <= lastSequence) return;
        lastSequence = event.sequence();
        pending.add(new Change(event.tick(), event.sequence(), event, null));
    }

    public void snapshot(int at, MobAnimations.Snapshot snapshot) {
        // A snapshot has no sequence and bypasses the duplicate check.
        pending.add(new Change(at, Long.MAX_VALUE, null, snapshot));
    }

    public void resetPending() {
        // lastSequence is kept, so events already seen stay rejected after the reset.
        pending.clear();
        inkBursts = 0;
        entityEvents.clear(); // les evenements anciens ne doivent pas jouer a la reception.
    }

    public void advance(int target) {
        // The clock never moves backwards; a target earlier than the current tick just flushes
        // changes that are already due.
        target = Math.max(target, tick);
        while (!pending.isEmpty() && pending.peek().tick() <= target) {
            Change change = pending.remove();
            // If the change's tick is already behind the clock, this does nothing and the lateness
            // is carried by age instead.
            advanceFields(change.tick());
            // Shows how late the change is applied: a snapshot stamped at 100 with hurtTime 8,
            // applied at tick 103, leaves hurtTime 5.
            int age = Math.max(0, tick - change.tick());
            if (change.snapshot() != null) {
                MobAnimations.Snapshot state = change.snapshot();
                hurtTime = Math.max(0, state.hurtTime() - age);
                hurtDuration = state.hurtDuration();
                dying = state.dying();
                // Death time grows by the lateness and is capped at 12000, the same cap used in
                // advanceFields.
                deathTime = dying ? Math.min(12000, state.deathTime() + age) : 0;
                setSwing(state.swinging(), state.offHand(), state.swingTime(), state.swingDuration(), age);
                continue;
            }
            MobAnimations.Event event = change.event();
            switch (event.kind()) {
                case HURT -> {
                    hurtDuration = event.duration();
                    hurtTime = Math.max(0, hurtDuration - age);
                    hurtStarted = true;
                }
                // A phase of -1 makes the swing start one tick after the event, so an on-time
                // SWING shows attack 0 before it begins to progress.
                case SWING -> setSwing(true, event.offHand(), -1, Math.max(1, event.duration()), age);
                case DEATH -> {
                    dying = true;
                    deathTime = age;
                }
                case POOF -> {
                    ended = true;
                    poof = true;
                }
                case INK -> {
                    // A burst is counted only if it is less than 10 ticks old at the target; older
                    // bursts are dropped. The long cast keeps the subtraction from overflowing.
                    if (((long) target) - event.tick() < 10) inkBursts++;
                }
                case EVENT -> {
                    // seuls les evenements tout recents sont rejoues.
                    if (((long) target) - event.tick() < 10) entityEvents.add(event.duration());
                }
            }
        }
        advanceFields(target);
    }

    private void advanceFields(int target) {
        if (tick == Integer.MIN_VALUE) {
            tick = target;
            return;
        }
        // This is the gap still to cover; it is zero or negative when the clock is already at or
        // past the target.
        int delta = target - tick;
        if (delta <= 0) return;
        hurtTime = Math.max(0, hurtTime - delta);
        if (dying) deathTime = Math.min(12000, deathTime + delta);
        // The swing is advanced by reusing its own state with delta as the age; a swing that has
        // ended stays off.
        setSwing(swinging, offHand, swingTime, swingDuration, delta);
        tick = target;
    }

    private void setSwing(boolean active, boolean hand, int phase, int duration, int age) {
        offHand = hand;
        swingDuration = duration;
        // For example, with phase -1, age 4 and duration 6: current is 3, attack is 0.5 and
        // previousAttack is 2/6. Once current reaches 6, the swing stops and both values read 0.
        int current = phase + age;
        int previous = current - 1;
        previousAttack = active && previous >= 0 && previous < duration ? (float) previous / duration : 0;
        swinging = active && current < duration;
        swingTime = swinging ? Math.max(-1, current) : 0;
        attack = swinging ? (float) Math.max(0, swingTime) / duration : 0;
    }

    public boolean takeHurt() {
        // The flag is cleared even when this returns false, so a hurt that has already faded will
        // not start later.
        boolean result = hurtStarted && hurtTime > 0;
        hurtStarted = false;
        return result;
    }

    public boolean takePoof() {
        boolean result = poof;
        poof = false;
        return result;
    }

    public boolean ended() {
        return ended;
    }

    /** Vrai des que la mort ou un poof est connu, meme a venir. */
    public boolean departing() {
        // Once a poof has been applied the copy counts as gone, not as departing.
        if (ended) return false;
        if (dying) return true;
        // The scan also checks pending changes, so a death or poof can be detected before its tick
        // arrives.
        for (Change change : pending) {
            if (change.snapshot() != null ? change.snapshot().dying()
                    : change.event().kind() == MobAnimations.Kind.DEATH
                            || change.event().kind() == MobAnimations.Kind.POOF) return true;
        }
        return false;
    }

    /** Depile les evenements d'entite proches pour la pose du tick courant. */
    public List<Integer> takeEntityEvents() {
        if (entityEvents.isEmpty()) return List.of();
        List<Integer> result = List.copyOf(entityEvents);
        entityEvents.clear();
        return result;
    }

    public int takeInk() {
        int result = inkBursts;
        inkBursts = 0;
        return result;
    }

    public MobAnimations.Snapshot state() {
        return new MobAnimations.Snapshot(hurtTime, hurtDuration, dying,
                deathTime, swinging, offHand, swingTime, swingDuration);
    }

    public float attack() {
        return attack;
    }

    public void apply(LivingEntity entity) {
        // This consumes the hurt flag, so a later takeHurt() returns false until a new HURT event
        // arrives.
        if (takeHurt()) entity.animateHurt(0f);
        MobAnimations.Snapshot state = state();
        entity.hurtTime = state.hurtTime();
        entity.hurtDuration = state.hurtDuration();
        entity.deathTime = state.deathTime();
        // A dying copy is given zero health. A living copy left at zero or below is lifted to 1 so
        // it no longer shows as dead.
        if (state.dying()) entity.setHealth(0f);
        else if (entity.getHealth() <= 0f) entity.setHealth(1f);
        entity.swinging = state.swinging();
        entity.swingingArm = state.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        entity.swingTime = state.swingTime();
        entity.oAttackAnim = previousAttack();
        entity.attackAnim = attack();
    }

    /** Remet a plat les animations de blessure, de mort et d'attaque d'une entite. */
    public static void calm(LivingEntity entity) {
        entity.hurtTime = 0;
        entity.deathTime = 0;
        if (entity.getHealth() <= 0f) entity.setHealth(1f);
        entity.swinging = false;
        entity.swingTime = 0;
        entity.oAttackAnim = 0f;
        entity.attackAnim = 0f;
    }

    public float previousAttack() {
        return previousAttack;
    }
}

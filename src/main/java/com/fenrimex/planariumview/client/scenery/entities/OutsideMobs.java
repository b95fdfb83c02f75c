/*
 * Rebuilds outside mobs and vehicles on the client from server payloads, then replays them a few
 * ticks behind the server so that motion can be interpolated. receive() turns each payload entry
 * into a Copy (a real entity plus a short history of timed states). tick() advances a local clock
 * aligned on the server's, moves every copy to its interpolated state, drives animations and
 * effects, and drops copies that are stale, broken or due for removal. prepare() runs per frame to
 * place displayed copies relative to the photo origin and link riders. All methods share the
 * static maps, the clock offset and the warm-up flag; clear() resets them on level or option
 * changes and logout() resets everything.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.google.common.collect.ImmutableList;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.FlightView;
import com.fenrimex.planariumview.client.scenery.SubLevelView;
import com.fenrimex.planariumview.client.sound.entities.OutsideMinecartSound;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.core.network.entities.MobEnvironment;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.fenrimex.planariumview.mixin.client.entities.SceneryEntityAccessor;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Rejoue cote client les mobs et vehicules du dehors a partir des paquets serveur : apparence,
 * trajectoire interpolee et animations.
 */
public final class OutsideMobs {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Delai de 3 ticks : les copies restent legerement en arriere de la source pour pouvoir interpoler. */
    private static final double DELAY = 3;
    /**
     * Distance in blocks between two consecutive states above which at() treats the move as a
     * jump; it is compared squared, so 16.
     */
    private static final double TELEPORT = 4;
    /** Nombre d'etats gardes par copie. */
    private static final int MAX_STATES = 6;
    /**
     * A copy with no new state for more than this many client ticks is dropped in tick() and a
     * full snapshot is requested.
     */
    private static final int STALE_TICKS = 100;

    /** Etat reseau d'une copie a un tick serveur. */
    private record State(int tick, double x, double y, double z, float yRot, float xRot, float headRot, float bodyRot,
            int vehicleId, int seat, OutsideMobsPayload.VehicleState visual, MobEnvironment environment) {}
    /** Copie cote client avec sa vraie classe. */
    private static final class Copy {
        /**
         * Built from the payload's creation data, with its id set to the server entity id.
         */
        final Entity entity;
        /**
         * Oldest first, in ascending tick order, capped at MAX_STATES by dropping from the front.
         */
        final ArrayDeque<State> states = new ArrayDeque<>();
        /**
         * clientTick when a state was last appended, compared against STALE_TICKS.
         */
        int lastUpdate;
        /** Tick de retrait ; la copie reste visible jusque-la. */
        int removeAt = Integer.MAX_VALUE;
        /** Vie vanilla jouee a partir d'un snapshot et de l'horloge locale. */
        final MobAnimationTimeline livingAnimation = new MobAnimationTimeline();
        /**
         * Absolute world position from the last tick(); used as the previous position on the next
         * tick, for the minecart sound and for the death cloud.
         */
        double tickX;
        double tickY;
        double tickZ;
        /** Faux avant le premier placement : la position precedente est alors celle de l'etat. */
        boolean placed;
        /**
         * Set once by prepare() when the copy has at least two states and one at or past the
         * render time; it gates sounds and effects.
         */
        boolean ready;
        /**
         * True while this entity has a vehicle or passengers set, so unlinkAll() only resets
         * those.
         */
        boolean linked;
        /**
         * State drawn by the last prepare(), or null when hidden; the chain checks and effect
         * gates read it.
         */
        State rendered;
        final OutsideVehicles.Animation animation = new OutsideVehicles.Animation();
        final OutsideWings wings = new OutsideWings();
        /**
         * Horizontal distance moved during the last tick, or 0 when the move was a jump of more
         * than 4 blocks.
         */
        double soundSpeed;
        OutsideMinecartSound sound;
        /**
         * clientTick when the current sound was played, giving the sound manager a 20-tick grace
         * period before an inactive sound is restarted.
         */
        int soundStarted;

        Copy(Entity entity) {
            this.entity = entity;
        }

        /**
         * Ends the current minecart sound, if any, and forgets it so that the next tickSounds()
         * can start a new one.
         */
        void stopSound() {
            if (sound != null) {
                sound.end();
                sound = null;
            }
        }
    }

    /**
     * Keyed by server entity id.
     */
    private static final Map<Integer, Copy> COPIES = new HashMap<>();
    /**
     * Entity types that failed to build or were reported through broken(); their copies are
     * dropped by tick() and skipped by prepare().
     */
    private static final Set<ResourceLocation> BROKEN = new HashSet<>();
    /**
     * Ids whose creation returned null; their entries are skipped until the server removes them or
     * they are missing from a full snapshot.
     */
    private static final Set<Integer> IGNORED = new HashSet<>();

    /** Meme domaine temporel que le serveur, avec un ajustement qui absorbe les petits écarts de rythme. */
    private static Level level;
    /**
     * Dimension of the accepted payloads; a different one resets everything.
     */
    private static ResourceLocation pocket;
    /**
     * Incremented by every tick(), even while cleared; only logout() resets it.
     */
    private static int clientTick;
    /**
     * Payloads with a tick at or below this are dropped, so only newer server ticks are taken.
     */
    private static int lastPacketTick = Integer.MIN_VALUE;
    /**
     * Estimated server tick minus client tick; tick() moves it toward targetOffset by at most
     * MAX_CLOCK_CORRECTION per tick.
     */
    private static double offset = Double.NaN;
    private static double targetOffset = Double.NaN;
    /**
     * Offset before the last tick's step; prepare() lerps from it to offset with partialTick so
     * the clock moves smoothly between ticks.
     */
    private static double previousOffset = Double.NaN;
    private static final double MAX_CLOCK_CORRECTION = 0.1;
    /**
     * Payloads that carry any other value are ignored; requestResync() and clear() increment it.
     */
    private static int resync;
    /**
     * Starts far in the past so the first request is not throttled.
     */
    private static long lastResync = Long.MIN_VALUE / 2;
    /**
     * False until the first syncOptions(), so the first reading of the options does not count as a
     * toggle.
     */
    private static boolean optionsKnown;
    private static boolean mobsEnabled;
    private static boolean vehiclesEnabled;

    /** Attend une suite de paquets reguliers avant d'afficher l'historique. */
    private static final int WARMUP_PACKETS = 25;
    private static boolean warmedUp;
    /**
     * Consecutive on-time packets during warm-up; a late packet or a tick hitch resets it to 0.
     */
    private static int regularPackets;
    /**
     * Set by tick() when the real gap between two ticks falls outside 25 to 100 ms, and read by
     * the next packet during warm-up.
     */
    private static boolean tickHitch;
    /**
     * 0 means there was no earlier tick to measure against.
     */
    private static long lastTickNanos;

    private OutsideMobs() {
    }

    /**
     * Runs syncOptions() first, so a pending option toggle clears the copies and increments the
     * counter before it is returned.
     */
    public static int resyncCounter() {
        syncOptions();
        return resync;
    }

    /** Un toggle purge immediatement les transports et effets associes aux copies deja recues. */
    private static void syncOptions() {
        boolean mobs = Config.outsideMobs();
        boolean vehicles = Config.outsideVehicles();
        if (optionsKnown && (mobs != mobsEnabled || vehicles != vehiclesEnabled)) {
            clear();
        }
        optionsKnown = true;
        mobsEnabled = mobs;
        vehiclesEnabled = vehicles;
    }

    /**
     * Throttled to one increment per second of System.nanoTime(), so many unknown ids in a burst
     * of payloads cost a single resync.
     */
    private static void requestResync() {
        long now = System.nanoTime();
        if (now - lastResync < 1_000_000_000L) {
            return;
        }
        lastResync = now;
        resync++;
    }

    public static void receive(OutsideMobsPayload payload) {
        syncOptions();
        Minecraft mc = Minecraft.getInstance();
        // A payload from an older resync round or from another dimension is dropped before any
        // state changes.
        if (payload.resync() != resync || mc.level == null
                || !mc.level.dimension().location().equals(payload.pocketDim())) {
            return;
        }
        if (!Config.outsideEntities()) {
            clear();
            return;
        }
        if (mc.level != level || !payload.pocketDim().equals(pocket)) {
            // A payload for a new level or pocket clears all state; if an earlier level existed,
            // that payload is also dropped, and the first accepted one arrives after the reset.
            boolean had = level != null;
            clear();
            level = mc.level;
            pocket = payload.pocketDim();
            if (had) {
                // Apres un changement de niveau, ce paquet sert seulement a repartir de zero.
                return;
            }
        }
        // Out-of-order or repeated payloads are dropped.
        if (payload.tick() <= lastPacketTick) {
            return;
        }
        lastPacketTick = payload.tick();
        // Le serveur demande de repartir des animations en attente.
        if (payload.resetAnimations()) {
            COPIES.values().forEach(copy -> copy.livingAnimation.resetPending());
        }

        // Arrival gap in ticks; for example, payload tick 1000 at clientTick 990 gives 10. With a
        // target of 12 the target eases to 12 + (10 - 12) * 0.02 = 11.96, and an arrival of 14
        // would raise it to 14 at once.
        double arrival = payload.tick() - clientTick;
        // Hausse immediate de l'ecart, baisse lissee lentement.
        targetOffset = Double.isNaN(targetOffset) || arrival > targetOffset
                ? arrival
                : targetOffset + (arrival - targetOffset) * 0.02;
        if (Double.isNaN(offset)) {
            offset = previousOffset = targetOffset;
        }
        // During warm-up the offset snaps to the target without smoothing, and a packet more than
        // 2 ticks behind the target counts as late.
        if (!warmedUp) {
            boolean late = targetOffset - arrival > 2;
            regularPackets = late || tickHitch ? 0 : regularPackets + 1;
            tickHitch = false;
            offset = previousOffset = targetOffset;
            // Warm-up ends after 25 regular packets in a row; until then prepare() draws nothing.
            if (regularPackets >= WARMUP_PACKETS) {
                warmedUp = true;
            }
        }

        BlockPos origin = payload.origin();
        // Only full snapshots list every live id, so only they can imply the removal of the ids
        // they omit.
        Set<Integer> seen = payload.full() ? new HashSet<>() : null;
        Set<Integer> updated = new HashSet<>();
        for (OutsideMobsPayload.Entry entry : payload.entries()) {
            updated.add(entry.id());
            if (seen != null) {
                seen.add(entry.id());
            }
            // Ignored ids are still recorded in seen and updated, so a full snapshot keeps them
            // ignored.
            if (IGNORED.contains(entry.id())) {
                continue;
            }
            Copy copy = COPIES.get(entry.id());
            if (copy == null) {
                if (entry.create() == null) {
                    // Copie inconnue sans donnees de creation : on demande un instantane complet.
                    requestResync();
                    continue;
                }
                // A null result (filtered or failed type) marks the id ignored, so it is not
                // rebuilt from each later entry.
                copy = create(entry);
                if (copy == null) {
                    IGNORED.add(entry.id());
                    continue;
                }
                COPIES.put(entry.id(), copy);
            }
            apply(copy, entry);
            // A fresh entry cancels any pending removal.
            copy.removeAt = Integer.MAX_VALUE;
            if (entry.living() != null) {
                copy.livingAnimation.snapshot(payload.tick(), entry.living());
            }
            // Entry coordinates are relative to the payload origin; states store absolute world
            // positions.
            State state = new State(payload.tick(), (double) origin.getX() + entry.x(),
                    (double) origin.getY() + entry.y(), (double) origin.getZ() + entry.z(), entry.yRot(),
                    entry.xRot(), entry.headRot(), entry.bodyRot(),
                    entry.vehicleId(), entry.seat(), entry.visual(), entry.environment());
            if (!copy.states.isEmpty()) {
                State previous = copy.states.peekLast();
                // Example of the gap rule: with the previous state at tick 100 and the new one at
                // 106, a copy of the old position is added at tick 104, so the copy stays still
                // until 104 and then moves to the new position by 106.
                if (previous.tick() >= state.tick()) {
                    // Tick rebobine : on repart d'un historique vide.
                    copy.states.clear();
                } else if (state.tick() - previous.tick() > 2) {
                    // Trou de plus de deux ticks : on tient la position au lieu d'inventer un passage.
                    copy.states.addLast(new State(state.tick() - 2, previous.x(), previous.y(), previous.z(),
                            previous.yRot(), previous.xRot(), previous.headRot(), previous.bodyRot(),
                            previous.vehicleId(), previous.seat(), previous.visual(), previous.environment()));
                }
            }
            copy.states.addLast(state);
            while (copy.states.size() > MAX_STATES) {
                copy.states.pollFirst();
            }
            // Marks the copy fresh for the STALE_TICKS check.
            copy.lastUpdate = clientTick;
        }
        // Les evenements ne changent que l'animation cote client.
        for (MobAnimations.Event event : payload.events()) {
            Copy copy = COPIES.get(event.entityId());
            if (copy != null) {
                copy.livingAnimation.event(event);
            }
        }
        // Retrait programme au tick du paquet.
        for (int id : payload.removed()) {
            scheduleRemoval(id, payload.tick());
            IGNORED.remove(id);
        }
        // Any copy missing from a full snapshot is scheduled for removal, and ignored ids not
        // listed are forgotten.
        if (seen != null) {
            for (int id : COPIES.keySet()) {
                if (!seen.contains(id)) {
                    scheduleRemoval(id, payload.tick());
                }
            }
            IGNORED.removeIf(id -> !seen.contains(id));
        }
        // Les copies absentes du paquet tiennent leur derniere position.
        for (Map.Entry<Integer, Copy> item : COPIES.entrySet()) {
            Copy copy = item.getValue();
            if (!updated.contains(item.getKey()) && copy.removeAt == Integer.MAX_VALUE && !copy.states.isEmpty()) {
                State last = copy.states.peekLast();
                copy.states.addLast(new State(payload.tick(), last.x(), last.y(), last.z(), last.yRot(),
                        last.xRot(), last.headRot(), last.bodyRot(), last.vehicleId(), last.seat(),
                        last.visual(), last.environment()));
                while (copy.states.size() > MAX_STATES) {
                    copy.states.pollFirst();
                }
                copy.lastUpdate = clientTick;
            }
        }
    }

    private static Copy create(OutsideMobsPayload.Entry entry) {
        // An unparsable id or a type already marked broken yields null, so the entry's id becomes
        // ignored.
        ResourceLocation type = ResourceLocation.tryParse(entry.create().getString("id"));
        if (type == null || BROKEN.contains(type)) {
            return null;
        }
        try {
            // Les donnees contiennent la vraie classe; une entite qui echoue ne casse que son type.
            Entity entity = EntityType.create(entry.create().copy(), level).orElse(null);
            boolean vehicle = entity instanceof Boat || entity instanceof AbstractMinecart;
            // Boats and minecarts need the vehicle option; anything else needs the mob option and
            // must be a LivingEntity other than a player or armor stand. A null entity also ends
            // here, because it is not a LivingEntity.
            if (vehicle ? !Config.outsideVehicles()
                    : !Config.outsideMobs() || !(entity instanceof LivingEntity)
                    || entity instanceof Player || entity instanceof ArmorStand) {
                return null;
            }
            entity.setId(entry.id());
            // Physics and fire are turned off on the copy.
            entity.noPhysics = true;
            entity.setRemainingFireTicks(0);
            return new Copy(entity);
        } catch (RuntimeException | LinkageError e) {
            BROKEN.add(type);
            LOGGER.debug("[Planarium Panorama] Mob du dehors non recree : {}", entry.create().getString("id"), e);
            return null;
        }
    }

    /**
     * Runs on every entry, so appearance data and, for living entities, equipment follow each
     * update.
     */
    private static void apply(Copy copy, OutsideMobsPayload.Entry entry) {
        MobAppearance.data(copy.entity, entry.data(), level.registryAccess());
        if (copy.entity instanceof LivingEntity living) {
            MobAppearance.equipment(living, entry.equipment(), level.registryAccess());
        }
    }

    /** Avance l'horloge client puis anime les copies. */
    public static void tick() {
        syncOptions();
        // The clock advances before any early return, so it keeps counting while nothing is shown.
        clientTick++;
        long nanos = System.nanoTime();
        if (lastTickNanos != 0L) {
            long gap = nanos - lastTickNanos;
            // A normal tick is about 50 ms; a gap under 25 or over 100 ms marks a hitch, which
            // restarts the warm-up count.
            if (gap < 25_000_000L || gap > 100_000_000L) {
                tickHitch = true;
            }
        }
        lastTickNanos = nanos;
        Minecraft mc = Minecraft.getInstance();
        if (!Config.outsideEntities() || mc.level == null || mc.level != level) {
            clear();
            return;
        }
        // With no copies the offset is left as it is.
        if (COPIES.isEmpty()) {
            return;
        }
        previousOffset = offset;
        if (!Double.isNaN(targetOffset)) {
            // The offset moves by at most 0.1 tick per tick; for example, offset 10 with target 11
            // becomes 10.1.
            offset += Mth.clamp(targetOffset - offset, -MAX_CLOCK_CORRECTION, MAX_CLOCK_CORRECTION);
        }
        // Replay time in server ticks; for example, clientTick 990 with offset 10.1 gives 997.1,
        // three ticks behind the estimated server tick.
        double time = clientTick + offset - DELAY;
        Iterator<Copy> iterator = COPIES.values().iterator();
        while (iterator.hasNext()) {
            Copy copy = iterator.next();
            // Copies of a type marked broken are dropped and their id ignored. unlinkAll() runs
            // first so no remaining entity keeps this one as vehicle or passenger.
            if (!BROKEN.isEmpty() && BROKEN.contains(EntityType.getKey(copy.entity.getType()))) {
                IGNORED.add(copy.entity.getId());
                unlinkAll();
                copy.stopSound();
                iterator.remove();
                continue;
            }
            if (clientTick - copy.lastUpdate > STALE_TICKS) {
                // Copie perimee : retiree, puis instantane complet demande.
                unlinkAll();
                copy.stopSound();
                iterator.remove();
                requestResync();
                continue;
            }
            State state = at(copy, time);
            if (state == null) {
                continue;
            }
            Entity entity = copy.entity;
            try {
                // On first placement the previous position is the state itself, so the copy does
                // not slide in from the origin.
                double previousX = copy.placed ? copy.tickX : state.x();
                double previousY = copy.placed ? copy.tickY : state.y();
                double previousZ = copy.placed ? copy.tickZ : state.z();
                if (entity instanceof AbstractMinecart) {
                    double dx = state.x() - previousX;
                    double dy = state.y() - previousY;
                    double dz = state.z() - previousZ;
                    // For example, dx 0.3 and dz 0.4 give a speed of 0.5; a move longer than 4
                    // blocks counts as a jump and gives 0.
                    copy.soundSpeed = dx * dx + dy * dy + dz * dz > 16.0 ? 0.0 : Math.sqrt(dx * dx + dz * dz);
                }
                // Absolute coordinates here; prepare() later overwrites them with photo-relative
                // ones for drawing.
                entity.setPos(state.x(), state.y(), state.z());
                // Position precedente pour l'interpolation entre deux ticks.
                entity.xo = previousX;
                entity.yo = previousY;
                entity.zo = previousZ;
                copy.tickX = state.x();
                copy.tickY = state.y();
                copy.tickZ = state.z();
                copy.placed = true;
                OutsideAquatic.apply(entity, state.environment());
                if (entity instanceof LivingEntity living) {
                    // The living timeline is driven by the whole replay tick, not by the local
                    // mob.
                    copy.livingAnimation.advance((int) Math.floor(time));
                    copy.livingAnimation.apply(living);
                    // Son et particules vanilla pilotes par l'horloge du dehors, jamais par le mob local.
                    MobEventAnimations.tick(living, copy.livingAnimation.takeEntityEvents());
                    // A riding mob's walk animation is updated with zero speed; otherwise vanilla
                    // animation runs with the water or bubble flag from the state.
                    if (state.vehicleId() >= 0) {
                        living.walkAnimation.update(0.0F, 0.4F);
                    } else {
                        living.calculateEntityAnimation(state.environment() != null
                                && state.environment().waterOrBubble());
                    }
                    // Nuage de mort seulement pour une copie deja affichee.
                    if (copy.livingAnimation.takePoof() && warmedUp && copy.ready && copy.rendered != null) {
                        ClientView.onMobDeath(copy.tickX, copy.tickY, copy.tickZ,
                                entity.getBbWidth(), entity.getBbHeight());
                    }
                    // Effets seulement pour une copie affichee, si les particules de decor sont actives.
                    int inkBursts = copy.livingAnimation.takeInk();
                    if (warmedUp && copy.ready && copy.rendered != null && !copy.livingAnimation.ended()
                            && Config.sceneryParticles() && !FlightView.active()) {
                        MobEffects.tick(living);
                        AquaticEffects.tick(living, state.yRot(), state.xRot(), state.bodyRot(), inkBursts);
                        AmbientEffects.tick(living);
                    }
                }
                copy.animation.tick(entity, state.visual());
                entity.tickCount++;
                copy.wings.tick(entity);
                // The copy goes once replay time reaches its removal tick or its living animation
                // has ended.
                if (time >= copy.removeAt || copy.livingAnimation.ended()) {
                    unlinkAll();
                    copy.stopSound();
                    iterator.remove();
                }
            } catch (RuntimeException e) {
                LOGGER.debug("[Planarium Panorama] Animation d'un mob du dehors ignoree", e);
            }
        }
    }

    /** Synchronise les sons apres la resolution du sous-niveau, avec l'origine qui a servi au contenu 3D. */
    public static void tickSounds(BlockPos photoOrigin, int radius) {
        // Only minecarts make sound, and only with an origin and both the world-sound and vehicle
        // options on.
        boolean audible = photoOrigin != null && Config.worldSounds() && Config.outsideVehicles();
        Matrix4d frame = audible ? SubLevelView.sourceFrame(photoOrigin, radius) : null;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Copy copy : COPIES.values()) {
            if (!(copy.entity instanceof AbstractMinecart)) {
                continue;
            }
            if (!audible || !warmedUp || !copy.ready || !copy.placed
                    || copy.entity.isSilent() || copy.entity.isRemoved()) {
                copy.stopSound();
                continue;
            }
            // The copy's offset from the photo origin is moved into the listener's space by the
            // sub-level frame for that origin and radius.
            Vector3d at = frame.transformPosition(new Vector3d(copy.tickX - photoOrigin.getX(),
                    copy.tickY - photoOrigin.getY(), copy.tickZ - photoOrigin.getZ()));
            Vec3 relative = new Vec3(at.x, at.y, at.z);
            float volume = OutsideMinecartSound.volume(copy.soundSpeed, relative);
            if (volume <= 0.0F) {
                copy.stopSound();
                continue;
            }
            // A sound the manager no longer plays is replaced once 20 ticks have passed since it
            // started.
            if (copy.sound != null && !sounds.isActive(copy.sound)
                    && clientTick - copy.soundStarted >= 20) {
                copy.stopSound();
            }
            if (copy.sound == null) {
                copy.sound = new OutsideMinecartSound(relative, volume);
                copy.soundStarted = clientTick;
                sounds.play(copy.sound);
            } else {
                copy.sound.update(relative, volume);
            }
        }
    }

    /**
     * Returns the entities to draw this frame, positioned relative to the photo origin, with each
     * rendered field updated and riders linked.
     */
    public static List<Entity> prepare(float partialTick, BlockPos photoOrigin) {
        if (COPIES.isEmpty() || photoOrigin == null || FlightView.active() || !Config.outsideEntities()) {
            return List.of();
        }
        // Before warm-up every rendered field is cleared, which also keeps sounds, effects and
        // death clouds off.
        if (!warmedUp) {
            for (Copy copy : COPIES.values()) {
                copy.rendered = null;
            }
            return List.of();
        }
        double frameOffset = Double.isNaN(previousOffset)
                ? offset
                : Mth.lerp(partialTick, previousOffset, offset);
        // Same replay time as tick(), but with the partial tick added and the offset lerped, so
        // motion is smooth between ticks.
        double time = clientTick + partialTick + frameOffset - DELAY;
        List<Entity> result = new ArrayList<>(COPIES.size());
        for (Copy copy : COPIES.values()) {
            State state = at(copy, time);
            copy.rendered = null;
            if (state == null || (!BROKEN.isEmpty() && BROKEN.contains(EntityType.getKey(copy.entity.getType())))) {
                continue;
            }
            // A copy is first shown only when it has two states and a state at or past the render
            // time, so it starts with data on both sides; after that it stays ready.
            if (!copy.ready) {
                if (copy.states.size() < 2 || copy.states.peekLast().tick() < time) {
                    continue;
                }
                copy.ready = true;
            }
            copy.rendered = state;
            Entity entity = copy.entity;
            double x = state.x() - photoOrigin.getX();
            double y = state.y() - photoOrigin.getY();
            double z = state.z() - photoOrigin.getZ();
            // Position relative a l'origine de la photo, sans transition.
            entity.setPos(x, y, z);
            // Old and previous positions equal the current one, because at() has already
            // interpolated and the renderer must not blend again.
            entity.xo = x;
            entity.yo = y;
            entity.zo = z;
            entity.xOld = x;
            entity.yOld = y;
            entity.zOld = z;
            entity.setYRot(state.yRot());
            entity.yRotO = state.yRot();
            entity.setXRot(state.xRot());
            entity.xRotO = state.xRot();
            if (entity instanceof LivingEntity living) {
                living.yBodyRot = state.bodyRot();
                living.yBodyRotO = state.bodyRot();
                living.yHeadRot = state.headRot();
                living.yHeadRotO = state.headRot();
            }
            copy.animation.prepare(entity, state.visual(), time, partialTick);
            OutsideAquatic.apply(entity, state.environment());
            result.add(entity);
        }
        // Retire les copies dont la chaine de vehicules n'est pas entierement affichee.
        for (Copy copy : COPIES.values()) {
            if (copy.rendered != null && !visibleChain(copy)) {
                result.remove(copy.entity);
                copy.rendered = null;
            }
        }
        linkPassengers();
        return result;
    }

    /**
     * Follows vehicleId links up to COPIES.size() steps and is true only when a copy with no
     * vehicle is reached and every copy on the way is rendered. A missing link returns false, and
     * so does a loop such as A riding B riding A, because it uses up the step limit.
     */
    private static boolean visibleChain(Copy copy) {
        for (int depth = 0; depth < COPIES.size(); depth++) {
            if (copy == null || copy.rendered == null) {
                return false;
            }
            if (copy.rendered.vehicleId() < 0) {
                return true;
            }
            copy = COPIES.get(copy.rendered.vehicleId());
        }
        return false;
    }

    /** Relie les seules chaines encore visibles. */
    private static void linkPassengers() {
        unlinkAll();
        Map<Copy, List<Copy>> groups = new HashMap<>();
        for (Copy passenger : COPIES.values()) {
            if (passenger.rendered == null || passenger.rendered.vehicleId() < 0) {
                continue;
            }
            Copy vehicle = COPIES.get(passenger.rendered.vehicleId());
            if (vehicle == null || vehicle.rendered == null || vehicle == passenger) {
                continue;
            }
            ((SceneryEntityAccessor) passenger.entity).planariumview$setVehicle(vehicle.entity);
            passenger.linked = true;
            groups.computeIfAbsent(vehicle, ignored -> new ArrayList<>()).add(passenger);
        }
        for (Map.Entry<Copy, List<Copy>> group : groups.entrySet()) {
            group.getValue().sort(Comparator.comparingInt(copy -> copy.rendered.seat()));
            ImmutableList<Entity> passengers = group.getValue().stream()
                    .map(copy -> copy.entity)
                    .collect(ImmutableList.toImmutableList());
            ((SceneryEntityAccessor) group.getKey().entity).planariumview$setPassengers(passengers);
            group.getKey().linked = true;
        }
    }

    /**
     * Sets vehicle to null and passengers to empty only on copies marked linked.
     */
    private static void unlinkAll() {
        for (Copy copy : COPIES.values()) {
            if (!copy.linked) {
                continue;
            }
            SceneryEntityAccessor access = (SceneryEntityAccessor) copy.entity;
            access.planariumview$setVehicle(null);
            access.planariumview$setPassengers(ImmutableList.of());
            copy.linked = false;
        }
    }

    /**
     * Taking the minimum means the earliest scheduled removal wins; an unknown id is ignored.
     */
    private static void scheduleRemoval(int id, int tick) {
        Copy copy = COPIES.get(id);
        if (copy != null) {
            copy.removeAt = Math.min(copy.removeAt, tick);
        }
    }

    /**
     * The type is marked broken and logged only the first time, since the set add returns false
     * for a duplicate; tick() then drops every copy of that type.
     */
    public static void broken(Entity entity) {
        if (BROKEN.add(EntityType.getKey(entity.getType()))) {
            LOGGER.debug("[Planarium Panorama] Mobs du dehors : {} n'est plus dessine", EntityType.getKey(entity.getType()));
        }
    }

    /** Interpole entre les etats qui encadrent le temps; un saut trop grand est pris sans interpolation. */
    private static State at(Copy copy, double time) {
        if (copy.states.isEmpty()) {
            return null;
        }
        State before = null;
        for (State state : copy.states) {
            if (state.tick() <= time) {
                before = state;
                continue;
            }
            if (before == null) {
                return state;
            }
            double span = state.tick() - before.tick();
            double dx = state.x() - before.x();
            double dy = state.y() - before.y();
            double dz = state.z() - before.z();
            // On a jump or a zero span the nearer state is returned: before during the first half
            // of the span and the later state after that.
            if (span <= 0
                    || dx * dx + dy * dy + dz * dz > TELEPORT * TELEPORT) {
                return time - before.tick() < span * 0.5 ? before : state;
            }
            // For example, before at tick 100 with x 0 and state at tick 102 with x 2, time 101.5
            // gives f 0.75 and x 1.5. Yaw, head and body turn by the shortest angle with rotLerp,
            // while pitch uses plain lerp. Vehicle and seat come from the earlier state.
            float f = (float) ((time - before.tick()) / span);
            return new State((int) time, Mth.lerp(f, before.x(), state.x()),
                    Mth.lerp(f, before.y(), state.y()), Mth.lerp(f, before.z(), state.z()),
                    Mth.rotLerp(f, before.yRot(), state.yRot()),
                    Mth.lerp(f, before.xRot(), state.xRot()),
                    Mth.rotLerp(f, before.headRot(), state.headRot()),
                    Mth.rotLerp(f, before.bodyRot(), state.bodyRot()), before.vehicleId(), before.seat(),
                    OutsideVehicles.interpolate(before.visual(), state.visual(), f),
                    OutsideAquatic.interpolate(before.environment(), state.environment(), f));
        }
        return before;
    }

    /**
     * Resets copies, clock offsets, warm-up and packet ordering, but keeps clientTick, BROKEN and
     * the resync throttle.
     */
    public static void clear() {
        // Vider les copies demande un instantane frais au serveur.
        if (level != null || !COPIES.isEmpty()) {
            resync++;
        }
        unlinkAll();
        COPIES.values().forEach(Copy::stopSound);
        COPIES.clear();
        IGNORED.clear();
        level = null;
        pocket = null;
        offset = Double.NaN;
        targetOffset = Double.NaN;
        previousOffset = Double.NaN;
        warmedUp = false;
        regularPackets = 0;
        tickHitch = false;
        lastPacketTick = Integer.MIN_VALUE;
    }

    /**
     * Full reset for a new session: broken types are forgotten, and the counter and the clock
     * restart from 0.
     */
    public static void logout() {
        clear();
        BROKEN.clear();
        resync = 0;
        clientTick = 0;
        lastResync = Long.MIN_VALUE / 2;
        optionsKnown = false;
    }
}

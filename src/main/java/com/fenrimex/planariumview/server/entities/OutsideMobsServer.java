/*
 * Sends each player a limited set of the living mobs, boats and minecarts around a captured cube,
 * together with their animations. `tick` runs for each player and keeps a per-player `State`. It
 * collects candidates in the cube plus a margin and groups riders with their mounts in `select`.
 * `entry` compares each entity with its `Sent` snapshot, so the full NBT tag goes out only the
 * first time and later payloads carry only what changed. `capture`, `captureInk` and `emit` queue
 * animation events for players whose `State` has already sent that entity, and they also pass each
 * event to `MiniLive`. `setPrefs`, `forget`, `logout` and `clearAll` drop or reset the stored
 * state.
 */
package com.fenrimex.planariumview.server.entities;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.core.network.entities.MobEnvironment;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.fenrimex.planariumview.core.network.entities.ViewPrefsPayload;
import com.fenrimex.planariumview.mixin.common.entities.BoatAccessor;
import com.fenrimex.planariumview.mixin.common.entities.SynchedEntityDataAccessor;
import com.fenrimex.planariumview.server.MiniLive;
import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.MinecartTNT;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Envoie au joueur les mobs et véhicules proches de la zone capturée.
 * <p>
 * Le nombre d'entités envoyées est borné, et l'entité complète n'est donnée
 * qu'à sa création ; ensuite seuls les changements sont transmis.
 */
public final class OutsideMobsServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Ticks between payloads; the per-player phase in `tick` spreads players over even and odd
     * ticks.
     */
    private static final int INTERVAL = 2;
    /**
     * At most this many ticks pass between full payloads, which resend every tracked entity's last
     * data and equipment.
     */
    private static final int FULL_INTERVAL = 40;
    /**
     * Ticks between synched-data and equipment checks for most entities; vehicles, water animals,
     * turtles and axolotls are checked every `INTERVAL` instead.
     */
    private static final int APPEARANCE_INTERVAL = 10;
    /**
     * Hard cap on entities per payload, applied in `select` on top of the player's `mobLimit`;
     * vehicles count toward it but not toward `mobLimit`.
     */
    private static final int MAX_MOBS = 64;
    /**
     * Marge autour de la zone capturée dans laquelle les mobs sont recherchés.
     */
    public static final int SIMULATION_MARGIN = 16;
    /**
     * NBT keys removed from the creation tag; position and rotation travel as separate fields
     * relative to the origin.
     */
    private static final String[] STRIPPED = {
            "UUID", "Motion", "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown",
            "HurtTime", "HurtByTimestamp", "DeathTime", "AbsorptionAmount", "Brain",
            "FallFlying", "Health", "Passengers", "Leash", "Offers", "Gossips", "Inventory",
            "Attributes", "active_effects", "Pos", "Rotation"
    };

    /**
     * Preferences stay from `setPrefs` until `logout` or `clearAll`; `forget` and `tick` drop only
     * the `STATES` entry.
     */
    private static final Map<UUID, ViewPrefsPayload> PREFS = new ConcurrentHashMap<>();
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Pre-incremented in `emit`, so the first event after `clearAll` gets sequence 1.
     */
    private static long eventSequence;

    /**
     * Per-player tracking: the last pocket, source dimension and origin; `sent` keyed by entity
     * id; `retained` as last tick's selection order; and the pending event queue.
     */
    private static final class State {
        ResourceKey<Level> pocket;
        ResourceKey<Level> source;
        BlockPos origin;
        final Map<Integer, Sent> sent = new HashMap<>();
        final Set<Integer> retained = new LinkedHashSet<>();
        final MobEventQueue events = new MobEventQueue();
        /**
         * Half of `Integer.MIN_VALUE` makes the first `now - lastFull >= FULL_INTERVAL` check pass
         * while the subtraction stays in int range for ordinary tick counts.
         */
        int lastFull = Integer.MIN_VALUE / 2;
    }

    /**
     * Last values sent for one entity; positions are relative to the state's origin, `vehicleId`
     * -1 means no selected vehicle, and the empty arrays make the first encoding compare as
     * changed.
     */
    private static final class Sent {
        float x, y, z, yRot, xRot, headRot, bodyRot;
        int vehicleId = -1;
        int seat;
        OutsideMobsPayload.VehicleState visual;
        MobEnvironment environment;
        boolean dying;
        byte[] data = new byte[0];
        byte[] equipment = new byte[0];
        int checkedAt = Integer.MIN_VALUE / 2;
    }

    private OutsideMobsServer() {
    }

    /**
     * True only when preferences exist and at least one of mobs or vehicles is enabled.
     */
    public static boolean wants(UUID player) {
        ViewPrefsPayload prefs = PREFS.get(player);
        return prefs != null && (prefs.mobs() || prefs.vehicles());
    }

    public static boolean setPrefs(UUID player, ViewPrefsPayload prefs) {
        ViewPrefsPayload old = PREFS.put(player, prefs);
        // On first preferences, availability means mobs or vehicles is on; after that, only
        // changes to `mobLimit` or `vehicles` count.
        boolean availabilityChanged = old == null
                ? prefs.mobs() || prefs.vehicles()
                : old.mobLimit() != prefs.mobLimit() || old.vehicles() != prefs.vehicles();
        // Example: same flags but `resync` toggled, with mobs still on, keeps the `State` but
        // empties `sent`, so the next tick rebuilds every tag and sends a full payload.
        if (old == null || availabilityChanged || old.resync() != prefs.resync()) {
            State state = STATES.get(player);
            if (old != null && (prefs.mobs() || prefs.vehicles())) {
                if (state != null) {
                    state.sent.clear();
                    state.events.clear();
                    state.lastFull = Integer.MIN_VALUE / 2;
                }
            } else {
                // Reached for first preferences or when both mobs and vehicles are off; `tick`
                // then builds a fresh `State` on demand.
                STATES.remove(player);
            }
        }
        return availabilityChanged;
    }

    /**
     * Keeps the preferences, so the next eligible tick starts from an empty `State`.
     */
    public static void forget(UUID player) {
        STATES.remove(player);
    }

    public static void logout(UUID player) {
        STATES.remove(player);
        PREFS.remove(player);
    }

    public static void clearAll() {
        STATES.clear();
        PREFS.clear();
        OBSERVED.clear();
        eventSequence = 0;
    }

    public static void capture(Entity entity, Packet<?> packet) {
        // Nothing is recorded while no player has a `State` and `MiniLive` is not watching.
        if (STATES.isEmpty() && !MiniLive.watching()) return;
        if (!(entity instanceof LivingEntity) || entity instanceof Player || entity instanceof ArmorStand
                || !(entity.level() instanceof ServerLevel source)) return;
        MobAnimations.Kind kind;
        boolean offHand = false;
        int duration = 0;
        if (packet instanceof ClientboundDamageEventPacket) {
            kind = MobAnimations.Kind.HURT;
            duration = 10;
        } else if (packet instanceof ClientboundAnimatePacket animation
                && (animation.getAction() == ClientboundAnimatePacket.SWING_MAIN_HAND
                || animation.getAction() == ClientboundAnimatePacket.SWING_OFF_HAND)) {
            kind = MobAnimations.Kind.SWING;
            offHand = animation.getAction() == ClientboundAnimatePacket.SWING_OFF_HAND;
            duration = Math.clamp(((LivingEntity) entity).getCurrentSwingDuration(), 1, MobAnimations.MAX_DURATION);
        } else if (packet instanceof ClientboundEntityEventPacket event
                && (event.getEventId() == EntityEvent.DEATH || event.getEventId() == EntityEvent.POOF)) {
            kind = event.getEventId() == EntityEvent.DEATH ? MobAnimations.Kind.DEATH : MobAnimations.Kind.POOF;
        } else if (packet instanceof ClientboundEntityEventPacket event
                && MobAnimations.visualEvent(entity, event.getEventId())) {
            kind = MobAnimations.Kind.EVENT;
            // For generic events the duration field carries the event id, masked to 0..255 so a
            // negative byte id still fits.
            duration = event.getEventId() & 0xFF;
        } else {
            return;
        }
        emit(entity, source, kind, offHand, duration);
    }

    /**
     * Squid ink has no packet in `capture`, so it is emitted here as an `INK` event with duration
     * 0.
     */
    public static void captureInk(Squid squid) {
        if ((STATES.isEmpty() && !MiniLive.watching()) || !(squid.level() instanceof ServerLevel source)) return;
        emit(squid, source, MobAnimations.Kind.INK, false, 0);
    }

    private static void emit(Entity entity, ServerLevel source, MobAnimations.Kind kind, boolean offHand, int duration) {
        // Each event carries the sequence number, the entity id and the server tick at which it
        // fired.
        MobAnimations.Event event = new MobAnimations.Event(++eventSequence, entity.getId(),
                source.getServer().getTickCount(), kind, offHand, duration);
        for (State state : STATES.values()) {
            // Queued only where the player's source dimension matches and the entity is already in
            // `sent`, so queued events only name entities that player has received.
            if (source.dimension().equals(state.source) && state.sent.containsKey(entity.getId())) {
                state.events.add(event);
            }
        }
        MiniLive.event(source, entity, event);
    }

    public static void tick(ServerPlayer player, ServerLevel source, ResourceKey<Level> pocket,
                            BlockPos capturedCenter, int radius, boolean synced, boolean flying) {
        UUID id = player.getUUID();
        // Any failed condition discards the player's `State`, so the next accepted tick starts
        // with a full resend.
        if (!wants(id) || !Config.outsideLive() || !synced || radius < 0 || flying
                || !player.connection.hasChannel(OutsideMobsPayload.TYPE)) {
            STATES.remove(id);
            return;
        }
        int now = player.server.getTickCount();
        // `hashCode() & 3` is 0..3; only its parity matters modulo 2. Example: with phase 1, tick
        // 10 gives 11 and is skipped, while tick 11 gives 12 and runs.
        if ((now + (id.hashCode() & 3)) % INTERVAL != 0) return;

        State state = STATES.computeIfAbsent(id, ignored -> new State());
        // Origin is the minimum corner of the cube. Example: radius 4 around (10,64,10) gives
        // origin (6,60,6), diameter 9 and a box from 6 to 15 on each axis.
        BlockPos origin = capturedCenter.offset(-radius, -radius, -radius);
        // A new pocket or dimension invalidates queued events and the previous ranking; an origin
        // move alone keeps them, since entity ids are unchanged in the same level.
        if (!pocket.equals(state.pocket) || !source.dimension().equals(state.source)) {
            state.events.clear();
            state.retained.clear();
        }
        // Any move also clears `sent`, because stored positions are relative to the old origin,
        // and forces a full payload.
        if (!pocket.equals(state.pocket) || !source.dimension().equals(state.source) || !origin.equals(state.origin)) {
            state.sent.clear();
            state.lastFull = Integer.MIN_VALUE / 2;
        }
        state.pocket = pocket;
        state.source = source.dimension();
        state.origin = origin;

        int diameter = radius * 2 + 1;
        AABB box = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + diameter, origin.getY() + diameter, origin.getZ() + diameter);
        ViewPrefsPayload prefs = PREFS.get(id);
        // The margin lets a mount or rider just outside the box join its group; `select` still
        // requires one member of each group to touch the unexpanded box.
        AABB simulated = box.inflate(SIMULATION_MARGIN);
        List<Entity> candidates = new ArrayList<>();
        if (prefs.mobs()) {
            candidates.addAll(source.getEntitiesOfClass(LivingEntity.class, simulated,
                    e -> !e.isRemoved() && (e.isAlive() || e.isDeadOrDying()) && enabled(e, prefs)));
            // Marks every living candidate in the margin as observed, before the invisible and
            // spectator filtering below.
            observe(candidates, now);
        }
        if (prefs.vehicles()) {
            candidates.addAll(source.getEntitiesOfClass(VehicleEntity.class, simulated,
                    e -> e.isAlive() && enabled(e, prefs)));
        }
        candidates.removeIf(entity -> entity.isInvisible() || entity.isSpectator());
        List<Entity> mobs = select(candidates, box, capturedCenter, prefs.mobLimit(), state.retained);
        Set<Integer> selected = new HashSet<>();
        for (Entity mob : mobs) selected.add(mob.getId());
        boolean resetEvents = state.events.resetRequired();
        // A queue reset also forces a full payload, so the client can rebuild from complete data.
        boolean full = resetEvents || now - state.lastFull >= FULL_INTERVAL;
        if (full) state.lastFull = now;
        List<OutsideMobsPayload.Entry> entries = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Entity mob : mobs) {
            try {
                OutsideMobsPayload.Entry entry = entry(mob, origin, state, now, full, selected);
                // An entity whose tag cannot be built also reaches `seen` with a null entry,
                // keeping its rank without ever gaining a `Sent`.
                seen.add(mob.getId());
                if (entry != null) entries.add(entry);
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.debug("[Planarium Panorama] Mob du dehors ignore : {}", EntityType.getKey(mob.getType()), ex);
            }
        }
        state.retained.clear();
        // Retained order follows this tick's selection, which becomes next tick's priority
        // ranking.
        for (Entity mob : mobs) if (seen.contains(mob.getId())) state.retained.add(mob.getId());
        List<Integer> removed = new ArrayList<>();
        // Every previously sent id not seen this tick is dropped from `sent` and listed for
        // removal on the client.
        state.sent.keySet().removeIf(entityId -> {
            if (seen.contains(entityId)) return false;
            removed.add(entityId);
            return true;
        });
        int[] removedIds = new int[removed.size()];
        for (int i = 0; i < removedIds.length; i++) removedIds[i] = removed.get(i);
        // The payload carries the pocket id, the resync flag, the origin, the tick, the full flag,
        // the changed entries, the removed ids and the queued events with the reset flag.
        PacketDistributor.sendToPlayer(player, new OutsideMobsPayload(
                pocket.location(), PREFS.get(id).resync(), origin, now, full, entries, removedIds,
                state.events.drain(), resetEvents));
    }

    private static boolean enabled(Entity entity, ViewPrefsPayload prefs) {
        // Boats and minecarts depend only on the vehicle preference, even when they carry living
        // passengers.
        if (entity instanceof Boat || entity instanceof AbstractMinecart) return prefs.vehicles();
        return prefs.mobs() && entity instanceof LivingEntity
                && !(entity instanceof Player) && !(entity instanceof ArmorStand)
                // Sans véhicules affichés, les passagers d'un véhicule sont ignorés.
                && (prefs.vehicles() || !(entity.getVehicle() instanceof VehicleEntity));
    }

    private static List<Entity> select(List<Entity> candidates, AABB box, BlockPos center, int mobLimit) {
        // With no retained ids, every group ranks equally, so ordering is by distance and then id.
        return select(candidates, box, center, mobLimit, Set.of());
    }

    /**
     * Choisit les groupes (monture et passagers) à envoyer : d'abord ceux déjà suivis,
     * puis les plus proches du centre, dans la limite globale et celle des mobs vivants.
     */
    private static List<Entity> select(List<Entity> candidates, AABB box, BlockPos center, int mobLimit,
                                       Set<Integer> retained) {
        Set<Entity> availableVehicles = new HashSet<>(candidates);
        Map<Entity, List<Entity>> groups = new HashMap<>();
        for (Entity entity : candidates) {
            Entity root = entity;
            // Climbs only through vehicles that are themselves candidates; a rider whose vehicle
            // was filtered out becomes its own root.
            while (root.getVehicle() != null && availableVehicles.contains(root.getVehicle())) {
                root = root.getVehicle();
            }
            groups.computeIfAbsent(root, ignored -> new ArrayList<>()).add(entity);
        }
        List<Entity> roots = new ArrayList<>(groups.keySet());
        Map<Integer, Integer> retainedRank = new HashMap<>();
        // Rank 0 goes to the first retained id; groups with no retained member get
        // `Integer.MAX_VALUE` and sort after all retained groups.
        for (int id : retained) retainedRank.put(id, retainedRank.size());
        Map<Entity, Integer> rootRank = new HashMap<>();
        groups.forEach((root, members) -> rootRank.put(root, members.stream()
                .mapToInt(entity -> retainedRank.getOrDefault(entity.getId(), Integer.MAX_VALUE))
                .min().orElse(Integer.MAX_VALUE)));
        double cx = center.getX() + 0.5;
        double cy = center.getY() + 0.5;
        double cz = center.getZ() + 0.5;
        // Distance is measured to the centre of the captured centre block; ties fall back to
        // entity id, so order is deterministic.
        roots.sort(Comparator.comparingInt((Entity entity) -> rootRank.get(entity))
                .thenComparingDouble(entity -> entity.distanceToSqr(cx, cy, cz))
                .thenComparingInt(Entity::getId));
        List<Entity> selected = new ArrayList<>();
        int livingCount = 0;
        for (Entity root : roots) {
            List<Entity> group = groups.get(root);
            // A group that would pass the cap is skipped rather than ending the loop, so a smaller
            // group further down can still fit.
            if (selected.size() + group.size() > MAX_MOBS) continue;
            if (group.stream().noneMatch(entity -> entity.getBoundingBox().intersects(box))) continue;
            int livingInGroup = (int) group.stream().filter(LivingEntity.class::isInstance).count();
            // Example: with `mobLimit` 3 and 2 living already chosen, a boat with 2 living riders
            // (4 > 3) is skipped, but a lone boat after it is still taken.
            if (livingCount + livingInGroup > mobLimit) continue;
            group.sort(Comparator.comparingInt((Entity entity) -> retainedRank
                            .getOrDefault(entity.getId(), Integer.MAX_VALUE))
                    .thenComparingInt(Entity::getId));
            selected.addAll(group);
            livingCount += livingInGroup;
        }
        return selected;
    }

    /**
     * Dernier tick où chaque mob a été observé, par le panorama ou la miniature.
     */
    private static final Map<Entity, Integer> OBSERVED = new WeakHashMap<>();
    private static final int OBSERVED_TICKS = 40;

    private static void observe(List<? extends Entity> mobs, int now) {
        for (Entity mob : mobs) if (mob instanceof LivingEntity) OBSERVED.put(mob, now);
    }

    /**
     * Marque comme observés les mobs vus dans la miniature.
     */
    public static void observeMiniature(List<? extends Entity> mobs, int now) {
        observe(mobs, now);
    }

    public static boolean observed(Entity mob) {
        MinecraftServer server = mob.getServer();
        // Entries older than `OBSERVED_TICKS` or stamped in the future are removed lazily here.
        // Example: stamped at 100, a check at 140 (age 40) is true, while one at 141 is false and
        // removes the entry.
        if (server == null || OBSERVED.isEmpty()) return false;
        Integer at = OBSERVED.get(mob);
        if (at == null) return false;
        int age = server.getTickCount() - at;
        if (age < 0 || age > OBSERVED_TICKS) {
            OBSERVED.remove(mob);
            return false;
        }
        return true;
    }

    private static OutsideMobsPayload.Entry entry(Entity entity, BlockPos origin, State state, int now,
                                                  boolean full, Set<Integer> selected) {
        Sent sent = state.sent.get(entity.getId());
        CompoundTag tag = null;
        if (sent == null) {
            tag = createTag(entity);
            // When no tag can be built, the entity gets no `Sent`, so the next tick tries again.
            if (tag == null) return null;
            sent = new Sent();
            state.sent.put(entity.getId(), sent);
        }

        // Coordinates become floats relative to the origin, which keeps them small inside the
        // cube.
        float x = (float) (entity.getX() - origin.getX());
        float y = (float) (entity.getY() - origin.getY());
        float z = (float) (entity.getZ() - origin.getZ());
        float yRot = entity.getYRot();
        float xRot = entity.getXRot();
        float headRot = entity instanceof LivingEntity living ? living.getYHeadRot() : yRot;
        float bodyRot = entity instanceof LivingEntity living ? living.yBodyRot : yRot;
        Entity vehicle = entity.getVehicle();
        // A vehicle is referenced only when it was selected this tick; otherwise the rider is sent
        // unmounted with seat 0.
        int vehicleId = vehicle != null && selected.contains(vehicle.getId()) ? vehicle.getId() : -1;
        int seat = vehicleId >= 0 ? vehicle.getPassengers().indexOf(entity) : 0;
        OutsideMobsPayload.VehicleState visual = visual(entity);
        MobEnvironment environment = environment(entity);
        boolean dead = entity instanceof LivingEntity living && living.isDeadOrDying();
        // Animation snapshots go out only on first send, in full payloads, or when the dying state
        // flips.
        MobAnimations.Snapshot animation = entity instanceof LivingEntity living
                && (tag != null || full || dead != sent.dying) ? snapshot(living) : null;
        byte[] data = new byte[0];
        byte[] equipment = new byte[0];
        boolean urgentAppearance = entity instanceof VehicleEntity
                || entity instanceof WaterAnimal
                || entity instanceof Turtle
                || entity instanceof Axolotl;
        int interval = urgentAppearance ? INTERVAL : APPEARANCE_INTERVAL;
        // Encodes again only when the per-type check interval has elapsed, and keeps the result
        // only if its bytes differ from the last one sent.
        if (tag != null || now - sent.checkedAt >= interval) {
            sent.checkedAt = now;
            byte[] currentData = encodeData(entity);
            if (!Arrays.equals(currentData, sent.data)) {
                data = currentData;
                sent.data = currentData;
            }
            if (entity instanceof LivingEntity living) {
                byte[] currentEquipment = encodeEquipment(living);
                if (!Arrays.equals(currentEquipment, sent.equipment)) {
                    equipment = currentEquipment;
                    sent.equipment = currentEquipment;
                }
            }
        }
        // Full payloads resend the last stored data and equipment even when nothing changed this
        // tick.
        if (full) {
            data = sent.data;
            equipment = sent.equipment;
        }

        // Position changes under 1/64 block are ignored, but rotations compare exactly; since
        // `sent` updates only when an entry goes out, slow drift adds up until it passes the
        // threshold.
        float eps = 1.0F / 64.0F;
        boolean moved = Math.abs(x - sent.x) > eps || Math.abs(y - sent.y) > eps || Math.abs(z - sent.z) > eps
                || yRot != sent.yRot || xRot != sent.xRot || headRot != sent.headRot || bodyRot != sent.bodyRot;
        boolean vehicleChanged = vehicleId != sent.vehicleId || seat != sent.seat
                || !Objects.equals(visual, sent.visual) || !Objects.equals(environment, sent.environment);
        // A null return means nothing to send this tick; the entity still counts as seen.
        if (!full && tag == null && !moved && !vehicleChanged &&
                data.length == 0 && equipment.length == 0 && animation == null) return null;
        sent.x = x;
        sent.y = y;
        sent.z = z;
        sent.yRot = yRot;
        sent.xRot = xRot;
        sent.headRot = headRot;
        sent.bodyRot = bodyRot;
        sent.vehicleId = vehicleId;
        sent.seat = seat;
        sent.visual = visual;
        sent.environment = environment;
        sent.dying = dead;
        return new OutsideMobsPayload.Entry(entity.getId(), x, y, z, yRot, xRot, headRot, bodyRot,
                vehicleId, seat, visual, tag, data, equipment, animation, environment);
    }

    /** État d'environnement (eau, sol, vitesse) envoyé avec chaque mob vivant. */
    public static MobEnvironment environment(Entity entity) {
        // Only living entities carry environment; squids add their body and tentacle pose.
        if (!(entity instanceof LivingEntity)) return null;
        Vec3 motion = entity.getDeltaMovement();
        MobEnvironment.SquidPose pose = entity instanceof Squid squid
                ? new MobEnvironment.SquidPose(squid.xBodyRot, squid.zBodyRot, squid.tentacleAngle)
                : null;
        return new MobEnvironment(entity.isInWater(), entity.isUnderWater(), entity.isInWaterOrBubble(),
                entity.onGround(), (float) motion.x, (float) motion.y, (float) motion.z, pose);
    }

    public static MobAnimations.Snapshot snapshot(LivingEntity entity) {
        // Timers are clamped to what `MobAnimations` allows; `swingTime` may be -1, and swing
        // duration is at least 1.
        return new MobAnimations.Snapshot(Math.clamp(entity.hurtTime, 0, MobAnimations.MAX_DURATION),
                Math.clamp(entity.hurtDuration, 0, MobAnimations.MAX_DURATION),
                entity.isDeadOrDying(), Math.clamp(entity.deathTime, 0, MobAnimations.MAX_DURATION),
                entity.swinging, entity.swingingArm == InteractionHand.OFF_HAND,
                Math.clamp(entity.swingTime, -1, MobAnimations.MAX_DURATION),
                Math.clamp(entity.getCurrentSwingDuration(), 1, MobAnimations.MAX_DURATION));
    }

    private static OutsideMobsPayload.VehicleState visual(Entity entity) {
        // Boats send both paddle rowing times at partial tick 1.0, their bubble time and the
        // underwater flag, with fuse -1; TNT minecarts send only the fuse.
        if (entity instanceof Boat boat) {
            return new OutsideMobsPayload.VehicleState(
                    boat.getRowingTime(0, 1.0F), boat.getRowingTime(1, 1.0F),
                    ((BoatAccessor) boat).planariumview$getBubbleTime(), boat.isUnderWater(), -1);
        }
        if (entity instanceof MinecartTNT tnt) {
            return new OutsideMobsPayload.VehicleState(0, 0, 0, false, tnt.getFuse());
        }
        return null;
    }

    private static CompoundTag createTag(Entity entity) {
        ResourceLocation id = EntityType.getKey(entity.getType());
        // No tag is built when the type has no registry key or cannot be serialized.
        if (id == null || !entity.getType().canSerialize()) return null;
        CompoundTag tag = new CompoundTag();
        entity.saveWithoutId(tag);
        for (String key : STRIPPED) tag.remove(key);
        // Vehicles also lose container loot and command-block fields, so only their
        // appearance-related NBT remains.
        if (entity instanceof VehicleEntity) {
            // Retire le contenu et les commandes des véhicules.
            for (String key : List.of("Items", "LootTable", "LootTableSeed", "Command",
                    "LastOutput", "LastExecution", "SuccessCount", "TrackOutput", "SpawnPotentials")) {
                tag.remove(key);
            }
        }
        // `saveWithoutId` omits the type id, so it is added back after stripping.
        tag.putString("id", id.toString());
        return tag;
    }

    public static byte[] encodeData(Entity entity) {
        return encodeData(entity.getEntityData(), entity.registryAccess());
    }

    private static byte[] encodeData(SynchedEntityData data, RegistryAccess registryAccess) {
        SynchedEntityData.DataItem<?>[] items =
                ((SynchedEntityDataAccessor) data).planariumview$getItems();
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            // Values are written in item-array order, skipping null slots, and the list ends with
            // the 0xFF end marker used by synched entity data.
            for (SynchedEntityData.DataItem<?> item : items) if (item != null) item.value().write(out);
            out.writeByte(0xFF);
            return bytes(out);
        } finally {
            // The buffer is released in `finally`; the bytes were already copied out by `bytes`.
            out.release();
        }
    }

    public static byte[] encodeEquipment(LivingEntity entity) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), entity.registryAccess());
        try {
            // Every slot is written, empty ones included, in enum order, so a change in any slot
            // changes the byte array.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(out, entity.getItemBySlot(slot));
            }
            return bytes(out);
        } finally {
            out.release();
        }
    }

    private static byte[] bytes(ByteBuf buf) {
        byte[] out = new byte[buf.readableBytes()];
        // Copies the readable bytes without moving the reader index.
        buf.getBytes(buf.readerIndex(), out);
        return out;
    }
}

/*
 * Tracks which players are watching a planarium's pocket dimension and streams that pocket's live
 * mob state to them. watch() records or ends a player's claim from each client payload, and tick()
 * runs every server tick: it drops stale or invalid claims, picks which pockets are active up to
 * the configured maximum, and adds or removes their chunk tickets. Every SEND_TICKS ticks, send()
 * builds one payload per watcher through selectForViewer() and entry(). The static maps WATCHES
 * and VIEWERS and the set ACTIVE hold all shared state; event() feeds viewers' queues, while
 * logout() and clear() remove entries. A claim survives only while the client keeps repeating it
 * within WATCH_TIMEOUT ticks.
 */
package com.fenrimex.planariumview.server;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniLivePayload;
import com.fenrimex.planariumview.core.network.entities.MiniWatchPayload;
import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.server.entities.MobEventQueue;
import com.fenrimex.planariumview.server.entities.OutsideMobsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Owns the server half of miniature live streaming.
 *
 * <p>The server ignores watch claims for missing players, wrong worlds, invalid
 * planariums, out-of-range positions and a disabled live configuration. Region
 * tickets keep the chunks (0,0) to (1,1) of each active pocket loaded. Transform
 * packets run only while at least one currently valid watcher exists.</p>
 */
public final class MiniLive {

    /**
     * Region tickets are ordered by the packed chunk long, so the same ChunkPos given to hold()
     * and release() identifies the same ticket.
     */
    private static final TicketType<ChunkPos> LIVE_TICKET = TicketType.create("planariumview_mini_live", Comparator.comparingLong(ChunkPos::toLong));
    /** Distance of each region ticket. */
    private static final int TICKET_DISTANCE = 2;
    /** 4 ticks = 5 Hz transform packets. */
    private static final int SEND_TICKS = 4;
    /**
     * A claim expires when more than 60 ticks pass without a refresh; seen at tick 100, it is
     * removed at tick 161, where 161 - 100 = 61 > 60.
     */
    private static final int WATCH_TIMEOUT = 60;
    /**
     * Distances are compared squared, so this is a 12-block radius and no square root is taken.
     */
    private static final double MAX_DISTANCE_SQUARED = 12.0 * 12.0;

    /**
     * One player's claim: the dimension and position of the planarium block, the pocket it shows,
     * the tick it was last refreshed, and the client's mob limit and vehicle choice.
     */
    private record Watch(ResourceKey<Level> source, BlockPos pos, ResourceKey<Level> pocket, long seen, int mobLimit, boolean vehicles) {}

    /**
     * Keyed by player UUID, so each player has at most one claim and a new claim replaces the old
     * one.
     */
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();
    /**
     * Trimmed to the keys of WATCHES on every tick, so a player whose claim lapses starts again
     * from empty delta state.
     */
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();
    /**
     * Forces a full resend every 40 ticks per viewer; since sends only happen on multiples of 4,
     * that is every tenth frame.
     */
    private static final int FULL_INTERVAL = 40;

    /** Per-viewer spawn and delta state. */
    private static final class Viewer {
        /**
         * Compared with the pocket being sent; a mismatch wipes sent, events and lastFull before
         * the frame is built.
         */
        ResourceKey<Level> pocket; // pocket the delta state belongs to
        /**
         * An entity's presence here means the client has already spawned it, and the map holds
         * what was last sent for it.
         */
        final Map<UUID, Sent> sent = new HashMap<>();
        final MobEventQueue events = new MobEventQueue();
        /**
         * A quarter of Long.MIN_VALUE makes now - lastFull huge and positive on the first frame;
         * Long.MIN_VALUE itself would overflow to a negative result and prevent the first full
         * frame.
         */
        long lastFull = Long.MIN_VALUE / 4;
    }
    private static final class Sent {
        /**
         * entityId catches a new entity that reuses a UUID; data and equipment hold the last bytes
         * sent, and dying holds the last dying state sent.
         */
        int entityId; byte[] data = new byte[0]; byte[] equipment = new byte[0]; boolean dying;
    }

    /** Whether any viewer is currently receiving live frames. */
    public static boolean watching() { return !VIEWERS.isEmpty(); }

    /** Queues a mob event for every viewer in the same pocket that has already been sent
     *  the entity; otherwise the event is dropped. */
    public static void event(ServerLevel source, Entity entity, MobAnimations.Event event) {
        // Returns at once when nobody is watching, so the loop costs nothing in the usual case.
        if (VIEWERS.isEmpty()) return;
        for (Viewer v : VIEWERS.values()) {
            if (source.dimension().equals(v.pocket) && v.sent.containsKey(entity.getUUID())) v.events.add(event);
        }
    }

    /**
     * Insertion order matters: tick() gives slots to pockets that are already active first, in the
     * order they were activated.
     */
    private static final Set<ResourceKey<Level>> ACTIVE = new LinkedHashSet<>();

    private MiniLive() {}

    static boolean active(ResourceKey<Level> pocket) {
        return ACTIVE.contains(pocket);
    }

    /**
     * Handles each client claim. Any failed check removes the player's claim rather than leaving
     * an old one in place, and a mob limit of zero counts as stopping.
     */
    public static void watch(ServerPlayer player, MiniWatchPayload payload) {
        UUID id = player.getUUID();
        if (!payload.watching() || !Config.miniatureLive() || payload.mobLimit() == 0) { WATCHES.remove(id); return; }
        BlockPos pos = payload.pos();
        Level level = player.level();
        // An unloaded position ends the claim before the block entity is looked up.
        if (!level.isLoaded(pos)) { WATCHES.remove(id); return; }
        Vec3 where = SubLevelCompat.worldPosition(level, Vec3.atCenterOf(pos));
        if (where.distanceToSqr(player.position()) > MAX_DISTANCE_SQUARED
                || !(level.getBlockEntity(pos) instanceof PlanariumTile tile)
                || tile.key == null) { WATCHES.remove(id); return; }
        // Clients without both payload channels cannot receive live frames.
        if (!player.connection.hasChannel(MiniLivePayload.TYPE)
                || !player.connection.hasChannel(MiniEntitiesPayload.TYPE)) { WATCHES.remove(id); return; }
        // put() refreshes the seen tick on every repeat and returns the earlier claim, which
        // decides whether the static miniature is sent again.
        Watch previous = WATCHES.put(id, new Watch(level.dimension(), pos.immutable(), tile.key,
                player.server.getTickCount(), payload.mobLimit(), payload.vehicles()));
        // Initial claims and pocket changes send the static miniature once.
        if (previous == null || !previous.pocket().equals(tile.key))
            MiniatureSync.sendToWatcher(player, tile.key);
    }

    /**
     * Re-checks a stored claim on each tick: same dimension, loaded block, within range, and the
     * block still a planarium whose key equals the claimed pocket. A null player or a changed key
     * fails the check.
     */
    private static boolean valid(ServerPlayer player, Watch watch) {
        if (player == null || !player.level().dimension().equals(watch.source())) return false;
        Level level = player.level();
        if (!level.isLoaded(watch.pos())) return false;
        Vec3 where = SubLevelCompat.worldPosition(level, watch.pos().getCenter());
        return where.distanceToSqr(player.position()) <= MAX_DISTANCE_SQUARED
                && level.getBlockEntity(watch.pos()) instanceof PlanariumTile tile
                && watch.pocket().equals(tile.key);
    }

    public static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        boolean allowed = Config.miniatureLive();
        // Turning the config off removes every claim in a single pass, which then drains VIEWERS
        // and ACTIVE below.
        WATCHES.entrySet().removeIf(entry -> !allowed || now - entry.getValue().seen() > WATCH_TIMEOUT
                || !valid(server.getPlayerList().getPlayer(entry.getKey()), entry.getValue()));
        VIEWERS.keySet().retainAll(WATCHES.keySet());
        Set<ResourceKey<Level>> requested = new LinkedHashSet<>();
        // Pockets whose level the server cannot find are never requested, so they cannot be held.
        for (Watch watch : WATCHES.values()) if (server.getLevel(watch.pocket()) != null) requested.add(watch.pocket());
        int max = Config.miniatureLiveMax();
        // Already-active pockets keep their slots first; remaining slots follow request order.
        Set<ResourceKey<Level>> wanted = new LinkedHashSet<>();
        // Example: max 2, ACTIVE {A, B}, requested {C, A}. This line keeps A, the next adds C, B
        // is released, and C is held and started.
        for (ResourceKey<Level> pocket : ACTIVE) if (requested.contains(pocket) && wanted.size() < max) wanted.add(pocket);
        for (ResourceKey<Level> pocket : requested) if (wanted.size() < max) wanted.add(pocket);
        Iterator<ResourceKey<Level>> it = ACTIVE.iterator();
        // Removing through the iterator lets release() run for each dropped pocket during the same
        // pass.
        while (it.hasNext()) { ResourceKey<Level> pocket = it.next(); if (!wanted.contains(pocket)) { it.remove(); release(server, pocket); } }
        // add() is true only for newly active pockets, so hold() and liveStarted() run once per
        // activation.
        for (ResourceKey<Level> pocket : wanted) if (ACTIVE.add(pocket)) { hold(server, pocket); MiniatureSync.liveStarted(pocket); }
        if (ACTIVE.isEmpty()) return;
        // Ticket upkeep and empty-time resets run on every tick, but frames go out only on ticks
        // divisible by 4.
        boolean send = now % SEND_TICKS == 0L;
        for (ResourceKey<Level> key : ACTIVE) {
            ServerLevel pocket = server.getLevel(key);
            if (pocket == null) continue;
            // Keep a watched pocket from counting as empty while nobody stands inside it.
            if (pocket.players().isEmpty()) pocket.resetEmptyTime();
            if (send) send(server, pocket);
        }
    }

    /**
     * Builds and sends one MiniLivePayload to each player watching this pocket, keeping each
     * viewer's delta state up to date.
     */
    private static void send(MinecraftServer server, ServerLevel pocket) {
        List<Entity> mobs = MiniatureSync.trackedEntities(pocket);
        OutsideMobsServer.observeMiniature(mobs, server.getTickCount());
        List<net.minecraft.world.entity.LivingEntity> dying = MiniatureSync.dyingEntities(pocket);
        int now = server.getTickCount();
        // Appearance data is re-checked on every other send.
        boolean appearance = (now / SEND_TICKS) % 2 == 0;
        // These caches are shared by all viewers in this frame, so each entity's data and
        // equipment are encoded at most once per send.
        Map<Entity, byte[]> data = new HashMap<>();
        Map<Entity, byte[]> equipment = new HashMap<>();
        for (Map.Entry<UUID, Watch> watchEntry : WATCHES.entrySet()) {
            if (!watchEntry.getValue().pocket().equals(pocket.dimension())) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(watchEntry.getKey());
            // Players who lack the channel get no Viewer and no payload.
            if (player == null || !player.connection.hasChannel(MiniLivePayload.TYPE)) continue;
            Viewer viewer = VIEWERS.computeIfAbsent(watchEntry.getKey(), id -> new Viewer());
            if (!pocket.dimension().equals(viewer.pocket)) {
                viewer.pocket = pocket.dimension();
                viewer.sent.clear();
                viewer.events.clear();
                viewer.lastFull = Long.MIN_VALUE / 4;
            }
            // A reset requested by the event queue also forces a full frame, and the reset flag
            // goes to the client.
            boolean reset = viewer.events.resetRequired();
            boolean full = reset || now - viewer.lastFull >= FULL_INTERVAL;
            if (full) viewer.lastFull = now;
            // Passing the sent keys lets dying entities the client already shows stay in the
            // frame.
            List<Entity> selected = selectForViewer(mobs, dying, viewer.sent.keySet(),
                    watchEntry.getValue().mobLimit(), watchEntry.getValue().vehicles());
            List<MiniLivePayload.Entry> entries = new ArrayList<>(selected.size());
            Set<UUID> present = new HashSet<>();
            for (Entity mob : selected) {
                try { entries.add(entry(mob, viewer, full, appearance, data, equipment)); present.add(mob.getUUID()); }
                catch (RuntimeException | LinkageError exception) {
                    // A failed entity degrades to a pose-only entry but stays in the
                    // present set, so it is not spawned again on the next frame.
                    present.add(mob.getUUID()); entries.add(pose(mob));
                }
            }
            // Entities absent from this frame lose their sent state, so they are spawned again if
            // they return.
            viewer.sent.keySet().retainAll(present);
            // Draining the queue here means each event reaches this viewer at most once.
            PacketDistributor.sendToPlayer(player, new MiniLivePayload(
                pocket.dimension().location(), now, reset, entries, viewer.events.drain()));
        }
    }

    /** Dying entities already sent to the viewer are kept; living ones fill the rest of the limit. */
    static List<Entity> selectForViewer(List<Entity> mobs, List<net.minecraft.world.entity.LivingEntity> dying,
                                        Set<UUID> sent, int limit, boolean vehicles) {
        // Up to 64 dying entities the viewer already has are kept so the client can see them
        // leave.
        List<Entity> departing = new ArrayList<>();
        for (net.minecraft.world.entity.LivingEntity value : dying)
            if (sent.contains(value.getUUID()) && departing.size() < 64) departing.add(value);
        // The frame never exceeds 64 entities: with limit 50 and 20 departing, 44 living are
        // selected; with limit 80 and none departing, 64 are.
        int mobLimit = Math.min(limit, 64 - departing.size());
        List<Entity> selected = new ArrayList<>(MiniatureSync.selectEntities(mobs, mobLimit, vehicles));
        selected.addAll(departing);
        return selected;
    }

    private static MiniLivePayload.Entry pose(Entity mob) {
        // Flags form a bitmask of the ON_GROUND, IN_WATER and UNDERWATER bits.
        int flags = (mob.onGround() ? MiniLivePayload.Entry.ON_GROUND : 0) | (mob.isInWater() ? MiniLivePayload.Entry.IN_WATER : 0) | (mob.isUnderWater() ? MiniLivePayload.Entry.UNDERWATER : 0);
        // Body yaw exists only on living entities; other entities use their plain yaw.
        float body = mob instanceof LivingEntity living ? living.yBodyRot : mob.getYRot();
        return new MiniLivePayload.Entry(mob.getUUID(), (float) mob.getX(), (float) mob.getY(), (float) mob.getZ(),
            body, mob.getYHeadRot(), mob.getXRot(), flags);
    }

    /** Change detection + acknowledged delta state + animation snapshot. */
    private static MiniLivePayload.Entry entry(Entity mob, Viewer viewer, boolean full, boolean appearance,
                                               Map<Entity, byte[]> dataCache, Map<Entity, byte[]> equipment) {
        MiniLivePayload.Entry pose = pose(mob);
        Sent sent = viewer.sent.get(mob.getUUID());
        // A new entry, or a new entity id under a known UUID, counts as a spawn and starts a fresh
        // Sent record.
        boolean spawn = sent == null || sent.entityId != mob.getId();
        if (spawn) { sent = new Sent(); sent.entityId = mob.getId(); viewer.sent.put(mob.getUUID(), sent); }
        // Empty arrays tell the client that nothing changed.
        byte[] entityData = new byte[0]; byte[] entityEquipment = new byte[0];
        // Encoding happens only on spawn, appearance or full frames, and is skipped on other
        // frames.
        if (spawn || appearance || full) {
            byte[] data = dataCache.computeIfAbsent(mob, OutsideMobsServer::encodeData);
            // On a non-full frame with unchanged bytes, the entry carries an empty array and the
            // stored bytes stay as they are.
            if (full || !Arrays.equals(data, sent.data)) { entityData = data; sent.data = data; }
            if (mob instanceof LivingEntity living) {
                byte[] gear = equipment.computeIfAbsent(mob, ignored -> OutsideMobsServer.encodeEquipment(living));
                if (full || !Arrays.equals(gear, sent.equipment)) { entityEquipment = gear; sent.equipment = gear; }
            }
        }
        // A change in dying state always sends a fresh animation snapshot.
        boolean dying = mob instanceof LivingEntity living && living.isDeadOrDying();
        // A snapshot is taken only for living entities on spawn, on full frames, or when dying
        // state flips, and is null otherwise.
        MobAnimations.Snapshot animation = mob instanceof LivingEntity living && (spawn || full || dying != sent.dying)
            ? OutsideMobsServer.snapshot(living) : null;
        sent.dying = dying;
        // The entry merges the pose fields with entity id, changed bytes, snapshot and
        // environment, which is included on every frame.
        return new MiniLivePayload.Entry(pose.id(), pose.x(), pose.y(), pose.z(), pose.bodyYaw(), pose.headYaw(), pose.pitch(), pose.flags(),
            mob.getId(), entityData, entityEquipment, animation, OutsideMobsServer.environment(mob));
    }

    /**
     * Adds four region tickets of distance 2, one per chunk from (0,0) to (1,1), with the chunk
     * itself as the ticket value.
     */
    private static void hold(MinecraftServer server, ResourceKey<Level> key) {
        ServerLevel pocket = server.getLevel(key);
        if (pocket == null) return;
        // Tickets cover chunks (0,0) to (1,1).
        for (int cx = 0; cx <= 1; cx++) for (int cz = 0; cz <= 1; cz++) {
            ChunkPos chunk = new ChunkPos(cx, cz);
            pocket.getChunkSource().addRegionTicket(LIVE_TICKET, chunk, TICKET_DISTANCE, chunk);
        }
    }

    /**
     * Ticket removal must use the same type, position, distance and value as hold() to match;
     * liveStopped() follows once they are gone.
     */
    private static void release(MinecraftServer server, ResourceKey<Level> key) {
        ServerLevel pocket = server.getLevel(key);
        if (pocket == null) return;
        for (int cx = 0; cx <= 1; cx++) for (int cz = 0; cz <= 1; cz++) {
            ChunkPos chunk = new ChunkPos(cx, cz);
            pocket.getChunkSource().removeRegionTicket(LIVE_TICKET, chunk, TICKET_DISTANCE, chunk);
        }
        MiniatureSync.liveStopped(pocket);
    }

    /**
     * Removing both entries means a later claim from this player starts with a fresh Viewer.
     */
    public static void logout(UUID player) { WATCHES.remove(player); VIEWERS.remove(player); }

    /**
     * Drops every claim, viewer state and active pocket at once.
     */
    static void clear() { WATCHES.clear(); VIEWERS.clear(); ACTIVE.clear(); }
}

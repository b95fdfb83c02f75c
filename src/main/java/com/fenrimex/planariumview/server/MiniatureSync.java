/*
 * Keeps server-side miniature state for each Planarium pocket and sends it to clients. That state
 * is a baked light array, a scan of decoration entities, and the saved forms of tracked mobs and
 * vehicles. updateMiniatures relights a pocket and recaptures its light once its Planarium entry
 * reports a new lastUpdated. updateMiniEntities rescans decorations and mobs when the pocket's
 * interior chunks have their entities loaded, and otherwise requests a timed chunk ticket so a
 * later pass can read them. entityLeft keeps the saved-mob map current between reads. send
 * broadcasts only changed payloads, and all of this lives in static maps keyed by pocket dimension
 * that clear empties together.
 */
package com.fenrimex.planariumview.server;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.scenery.entities.GiantEntities;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.MiniLightPayload;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniEntityTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

// Server half of the Planarium miniature: pocket light, decoration entities, tracked
// mobs and vehicles, and the supervised chunk read that fills them.
final class MiniatureSync {
    /**
     * Last captured light array per pocket. A recapture equal to it is not resent, and
     * sendInitialState replays these arrays to each joining player.
     */
    private static final Map<ResourceKey<Level>, byte[]> MINI_LIGHT = new HashMap<>();

    // Pocket version whose light was last captured; light is re-captured only when the
    // pocket was lit anew.
    private static final Map<ResourceKey<Level>, Long> MINI_VERSION = new HashMap<>();

    // Latest decoration scan per pocket.
    private static final Map<ResourceKey<Level>, CompoundTag> MINI_ENTITIES = new HashMap<>();
    // Pockets whose next capture runs regardless of the refresh interval.
    private static final Set<ResourceKey<Level>> MINI_ENTITIES_DUE = new HashSet<>();
    // Tick at which the decorations are next re-scanned.
    private static final Map<ResourceKey<Level>, Long> MINI_ENTITIES_NEXT = new HashMap<>();
    // Saved forms of the tracked mobs and vehicles, by UUID, per pocket.
    private static final Map<ResourceKey<Level>, Map<UUID, CompoundTag>> MINI_MOBS = new HashMap<>();
    /**
     * UUID order of the last tracked selection per pocket, so selectTracked keeps already-shown
     * entities ahead of newcomers from one read to the next.
     */
    private static final Map<ResourceKey<Level>, List<UUID>> MINI_ORDER = new HashMap<>();
    /**
     * Pockets whose saved mobs changed since the last send; updateMiniEntities consumes each flag
     * and forces a send.
     */
    private static final Set<ResourceKey<Level>> MINI_MOBS_DIRTY = new HashSet<>();
    /**
     * Tick of the next mob read: 20 ticks ahead while the pocket is live, otherwise
     * MOB_READ_TICKS.
     */
    private static final Map<ResourceKey<Level>, Long> MINI_MOBS_NEXT = new HashMap<>();
    /**
     * Pockets whose mobs have been read at least once; a chunk read is only requested for pockets
     * not in this set.
     */
    private static final Set<ResourceKey<Level>> MOBS_READY = new HashSet<>();
    // Pockets held loaded by a read ticket, with the tick their read times out.
    private static final Map<ResourceKey<Level>, Long> READ_PENDING = new HashMap<>();
    /**
     * Earliest tick a pocket may request another read after its previous read timed out.
     */
    private static final Map<ResourceKey<Level>, Long> READ_RETRY_AFTER = new HashMap<>();
    // Pockets whose entities have been sent to players.
    private static final Set<ResourceKey<Level>> SENT = new HashSet<>();
    private static final Map<ResourceKey<Level>, CompoundTag> SENT_APPEARANCE = new HashMap<>();

    /**
     * Ticks between mob reads for pockets that are not live, 100 ticks being five seconds at 20
     * ticks per second.
     */
    private static final int MOB_READ_TICKS = 100;
    /**
     * Ticks a requested read may stay pending; it is also the ticket type's own timeout.
     */
    private static final int READ_TIMEOUT = 200;
    /**
     * Back-off after a timed-out read before the same pocket may request again.
     */
    private static final int READ_RETRY_TICKS = 1200;

    // Pocket interior: the 2x2 chunk quad at the origin.
    private static final AABB INTERIOR = new AABB(0, 0, 0, 32, 34, 32);
    /**
     * The comparator orders ticket values by packed chunk position so tickets of this type on
     * different chunks stay distinct.
     */
    private static final TicketType<ChunkPos> READ_TICKET = TicketType.create("planariumview_mini_read",
            Comparator.comparingLong(ChunkPos::toLong), READ_TIMEOUT);

    private MiniatureSync() {}

    /**
     * Every stored light array goes to the player, but entity payloads go only for pockets already
     * in SENT and only when the client has the entities channel. Each payload is rebuilt from the
     * current state.
     */
    static void sendInitialState(ServerPlayer player) {
        for (var entry : MINI_LIGHT.entrySet()) {
            PacketDistributor.sendToPlayer(player,
                    new MiniLightPayload(entry.getKey().location(), entry.getValue()));
        }
        if (player.connection.hasChannel(MiniEntitiesPayload.TYPE)) {
            for (ResourceKey<Level> key : SENT) {
                PacketDistributor.sendToPlayer(player,
                        new MiniEntitiesPayload(key.location(), payload(key)));
            }
        }
    }

    /**
     * With the version gone, seen is null on the next updateMiniatures pass, so the pocket is
     * relit and recaptured even though lastUpdated is unchanged.
     */
    static void invalidateLight(ResourceKey<Level> pocket) {
        MINI_VERSION.remove(pocket);
    }

    static void updateMiniatures(MinecraftServer server) {
        for (var scan : PlanariumTile.dimManager.entries.entrySet()) {
            ResourceKey<Level> key = scan.getKey();
            PlanariumTile.DimManager.Entry entry = scan.getValue();
            // Nothing is recorded for a skipped entry, so it is checked again on the next pass.
            if (entry == null || entry.dirty()) continue;

            Long seen = MINI_VERSION.get(key);
            // Light was already captured for this version of the pocket.
            if (seen != null && seen == entry.lastUpdated()) continue;

            // Pockets with no server level are skipped.
            ServerLevel pocket = server.getLevel(key);
            if (pocket == null) continue;

            // Load the 2x2 quad with one chunk of margin before relighting.
            for (int dx = -1; dx <= 2; dx++)
                for (int dz = -1; dz <= 2; dz++)
                    pocket.getChunk(dx, dz);

            // If relighting fails, the version is not recorded, so the pocket is tried again on
            // the next pass.
            if (!PocketLighting.relightPocket(pocket)) {
                continue;
            }
            MINI_VERSION.put(key, entry.lastUpdated());
            // Flags the decorations as due, so the next updateMiniEntities pass rescans this
            // pocket whatever the refresh interval.
            MINI_ENTITIES_DUE.add(key);

            // Light around the interior, with one block of margin on each side.
            byte[] light = SceneryCapture.captureLight(pocket,
                    new BlockPos(-1, 0, -1), MiniLightPayload.SIZE_X, MiniLightPayload.SIZE_Y, MiniLightPayload.SIZE_Z);
            // Arrays.equals is false against a missing entry, so the first capture is always
            // stored and broadcast to every player.
            if (!Arrays.equals(light, MINI_LIGHT.get(key))) {
                MINI_LIGHT.put(key, light);
                PacketDistributor.sendToAllPlayers(new MiniLightPayload(key.location(), light));
            }
        }
    }

    static void updateMiniEntities(MinecraftServer server) {
        updateMiniEntities(server, PlanariumTile.dimManager.entries.keySet(), true);
    }

    private static void updateMiniEntities(MinecraftServer server, Set<ResourceKey<Level>> pockets,
            boolean allowRequest) {
        long now = server.getTickCount();
        // Release reads that timed out, or all of them once no player is online.
        for (ResourceKey<Level> key : java.util.List.copyOf(READ_PENDING.keySet())) {
            // A read is kept only while its deadline has not passed and at least one player is
            // online.
            if (now < READ_PENDING.get(key) && !server.getPlayerList().getPlayers().isEmpty()) {
                continue;
            }
            ServerLevel stale = server.getLevel(key);
            if (stale != null) {
                releaseRead(stale);
            }
            READ_PENDING.remove(key);
            // After a timeout, the pocket waits READ_RETRY_TICKS before it may request again.
            READ_RETRY_AFTER.put(key, now + READ_RETRY_TICKS);
        }
        int interval = Config.REFRESH_SECONDS.get();
        // The config value is in seconds, with a floor of 60. For example, 30 gives max(60, 30) *
        // 20 = 1200 ticks and 120 gives 2400. Zero or less gives 0, which turns off periodic
        // rescans and leaves only first captures and due flags.
        long due = interval > 0 ? Math.max(60, interval) * 20L : 0;
        // At most one read is requested per pass.
        boolean requested = false;

        for (ResourceKey<Level> key : pockets) {
            ServerLevel pocket = server.getLevel(key);
            if (pocket == null) continue;

            // Until the entities are loaded the pocket keeps its last complete capture.
            boolean loaded = entitiesLoaded(pocket);
            boolean changed = false;
            boolean pending = MINI_ENTITIES_DUE.contains(key);
            // && binds tighter than ||, so the interval check is a single term. A scan runs when
            // there is no capture yet, the pocket is due, or the interval has elapsed, and in
            // every case only if the entities are loaded.
            if ((!MINI_ENTITIES.containsKey(key) || pending || due > 0
                    && now >= MINI_ENTITIES_NEXT.getOrDefault(key, 0L)) && loaded) {
                MINI_ENTITIES_DUE.remove(key);
                MINI_ENTITIES_NEXT.put(key, now + due);
                CompoundTag current = new CompoundTag();
                current.put("entities", GiantEntities.list(pocket, INTERIOR));
                // put returns the previous scan. equals(null) is false, so the first scan always
                // counts as a change.
                changed = !current.equals(MINI_ENTITIES.put(key, current));
            }
            // Live pockets re-read their mobs more often.
            if (loaded && (pending || !MOBS_READY.contains(key)
                    || now >= MINI_MOBS_NEXT.getOrDefault(key, 0L))) {
                // A due pocket also forces a mob read, so a relight or an exit capture refreshes
                // the decorations and the mobs together.
                MINI_MOBS_NEXT.put(key, now + (MiniLive.active(key) ? 20 : MOB_READ_TICKS));
                readMobs(pocket);
                MOBS_READY.add(key);
                // A successful read ends this pocket's pending request and drops its tickets,
                // which lets another pocket request a read.
                if (READ_PENDING.remove(key) != null) {
                    releaseRead(pocket);
                }
                READ_RETRY_AFTER.remove(key);
            }
            // remove returns true only if the flag was set, and it consumes the flag in the same
            // step.
            if (MINI_MOBS_DIRTY.remove(key)) {
                changed = true;
            }

            // A read is requested only when all of these hold: requests are allowed, the entities
            // are not loaded, nothing else was requested this pass, the mobs were never read, no
            // read is outstanding for any pocket, a player is online, and the back-off has passed.
            if (allowRequest && !loaded && !requested && !MOBS_READY.contains(key)
                    && READ_PENDING.isEmpty() && !server.getPlayerList().getPlayers().isEmpty()
                    && now >= READ_RETRY_AFTER.getOrDefault(key, 0L)) {
                requested = true;
                // The read is released by the timeout sweep if the entities have not loaded after
                // READ_TIMEOUT ticks.
                READ_PENDING.put(key, now + READ_TIMEOUT);
                requestRead(pocket);
            }

            // Unchanged pockets send nothing.
            if (!changed) continue;
            send(server, key);
        }
    }

    /**
     * Forces a capture of this one pocket, with read requests disabled. If its entities are not
     * loaded, the due flag stays set and the capture happens on a later pass.
     */
    static void captureOnExit(ServerLevel pocket) {
        MINI_ENTITIES_DUE.add(pocket.dimension());
        updateMiniEntities(pocket.getServer(), java.util.Set.of(pocket.dimension()), false);
    }

    // Re-read the mobs on the next pass.
    static void liveStarted(ResourceKey<Level> pocket) {
        // With the entry gone, getOrDefault returns 0 and now >= 0 always holds, so the next
        // loaded pass reads the mobs.
        MINI_MOBS_NEXT.remove(pocket);
    }

    // Pockets only ship changes, so a new watcher gets the current state at once.
    static void sendToWatcher(ServerPlayer host, ResourceKey<Level> pocket) {
        // Players without the entities channel get nothing.
        if (host.connection.hasChannel(MiniEntitiesPayload.TYPE)) {
            PacketDistributor.sendToPlayer(host,
                    new MiniEntitiesPayload(pocket.location(), payload(pocket)));
        }
    }

    static void liveStopped(ServerLevel pocket) {
        ResourceKey<Level> key = pocket.dimension();
        // Force a send and an immediate capture once the live session ends.
        MINI_MOBS_DIRTY.add(key);
        // captureOnExit scans the pocket right away, and the dirty flag makes that pass call send
        // even if nothing changed.
        captureOnExit(pocket);
    }

    // Records or drops an entity's saved form as it leaves the level.
    static void entityLeft(ServerLevel level, Entity entity) {
        // Only supported entity types are tracked.
        if (!miniMob(entity)) return;
        ResourceKey<Level> pocket = level.dimension();
        // The LinkedHashMap keeps insertion order, which selectTracked falls back on when no order
        // is recorded.
        Map<UUID, CompoundTag> mobs = MINI_MOBS.computeIfAbsent(pocket, k -> new LinkedHashMap<>());
        Entity.RemovalReason reason = entity.getRemovalReason();
        // A null reason means the entity was not removed. The saved form is dropped if the entity
        // was removed for any reason other than unloading to its chunk, is no longer alive, or
        // lies outside the interior.
        if (reason != null && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                || !MiniEntityTypes.alive(entity)
                || !entity.getBoundingBox().intersects(INTERIOR)) {
            // Entities unloaded along with a player keep their saved form. Other drops mark the
            // pocket dirty only if an entry was actually removed.
            if (reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER
                    && mobs.remove(entity.getUUID()) != null) {
                MINI_MOBS_DIRTY.add(pocket);
            }
            return;
        }
        boolean vehicle = MiniEntityTypes.vehicle(entity);
        // Counts the saved entries of the same kind, mob or vehicle, by reading the vehicle flag
        // that saveMob writes into each tag.
        long seen = mobs.values().stream()
                .filter(saved -> MiniEntityTypes.vehicle(saved) == vehicle)
                .count();
        // Once 64 entries of a kind are saved, new entities of that kind are ignored, but entries
        // already present are still updated.
        if (!mobs.containsKey(entity.getUUID()) && seen >= 64) {
            return;
        }
        CompoundTag saved = saveMob(entity);
        // A null save leaves the old entry in place, and an unchanged save does not mark the
        // pocket dirty.
        if (saved != null && !saved.equals(mobs.put(entity.getUUID(), saved))) {
            MINI_MOBS_DIRTY.add(pocket);
        }
    }

    /**
     * Empties every per-pocket map and set, so later passes treat each pocket as never captured or
     * sent.
     */
    static void clear() {
        MINI_LIGHT.clear();
        MINI_VERSION.clear();
        MINI_ENTITIES.clear();
        MINI_ENTITIES_DUE.clear();
        MINI_ENTITIES_NEXT.clear();
        MINI_MOBS.clear();
        MINI_ORDER.clear();
        MINI_MOBS_DIRTY.clear();
        MINI_MOBS_NEXT.clear();
        MOBS_READY.clear();
        READ_PENDING.clear();
        READ_RETRY_AFTER.clear();
        SENT.clear();
        SENT_APPEARANCE.clear();
    }

    // True once the interior chunks are full and their entities are loaded.
    private static boolean entitiesLoaded(ServerLevel pocket) {
        // Checks only the four interior chunks at 0..1, not the margin ring that updateMiniatures
        // loads.
        for (int dx = 0; dx <= 1; dx++)
            for (int dz = 0; dz <= 1; dz++) {
                // getChunkNow does not load the chunk.
                LevelChunk chunk = pocket.getChunkSource().getChunkNow(dx, dz);
                // getChunkNow returns null for a chunk that is not loaded. A chunk passes only at
                // FULL status or later and with its entities loaded.
                if (chunk == null
                        || !chunk.getFullStatus().isOrAfter(FullChunkStatus.FULL)
                        || !pocket.areEntitiesLoaded(ChunkPos.asLong(dx, dz))) {
                    return false;
                }
            }
        return true;
    }

    // Holds the interior chunks loaded so their entities can be read.
    private static void requestRead(ServerLevel pocket) {
        // Each interior chunk gets its own ticket, using the chunk position as the ticket value.
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                ChunkPos chunk = new ChunkPos(dx, dz);
                pocket.getChunkSource().addRegionTicket(READ_TICKET,
                        chunk, 0, chunk);
            }
        }
    }

    /**
     * Removal uses the same type, distance and value as requestRead, so it matches the tickets
     * that call added.
     */
    private static void releaseRead(ServerLevel pocket) {
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                ChunkPos chunk = new ChunkPos(dx, dz);
                pocket.getChunkSource().removeRegionTicket(READ_TICKET,
                        chunk, 0, chunk);
            }
        }
    }

    /**
     * Candidates are supported, not removed, alive, and overlapping the interior. selectTracked
     * then orders and caps them and records the new order as a side effect.
     */
    static List<Entity> trackedEntities(ServerLevel pocket) {
        List<Entity> entities = pocket.getEntitiesOfClass(Entity.class, INTERIOR,
                entity -> miniMob(entity)
                        && !entity.isRemoved() && MiniEntityTypes.alive(entity));
        return selectTracked(pocket.dimension(), entities);
    }

    /**
     * Returns every dead or dying supported LivingEntity in the interior that is not yet removed,
     * without ordering or a cap.
     */
    static List<LivingEntity> dyingEntities(ServerLevel pocket) {
        return pocket.getEntitiesOfClass(LivingEntity.class, INTERIOR,
                entity -> miniMob(entity)
                        && !entity.isRemoved() && entity.isDeadOrDying());
    }

    // Previously tracked entities keep their order; new ones follow, interleaved by type.
    static List<Entity> selectTracked(ResourceKey<Level> pocket, List<Entity> candidates) {
        // The last selection's order is used first; the saved-mob order applies only when no
        // selection has been made yet.
        List<UUID> previous = MINI_ORDER.get(pocket);
        if (previous == null) {
            // Fall back to the order of the saved mobs.
            previous = new ArrayList<>(MINI_MOBS.getOrDefault(pocket, Map.of()).keySet());
        }
        Map<UUID, Integer> rank = new HashMap<>();
        // rank.size() before each put gives each UUID its index in previous: 0, 1, 2, and so on.
        for (UUID id : previous) rank.put(id, rank.size());
        List<Entity> retained = new ArrayList<>();
        List<Entity> discovered = new ArrayList<>();
        for (Entity candidate : candidates) {
            (rank.containsKey(candidate.getUUID()) ? retained : discovered).add(candidate);
        }
        // Retained entities keep their earlier slots, and newcomers only fill the places after
        // them.
        retained.sort(java.util.Comparator.comparingInt(entity -> rank.get(entity.getUUID())));
        List<Entity> ordered = new ArrayList<>(retained);
        ordered.addAll(varied(discovered, retained));
        // Entities earlier in the list win the slots, up to 64 mobs and MAX_VEHICLES vehicles, so
        // retained entities are never displaced by newcomers.
        List<Entity> selected = selectEntities(ordered, 64, true);
        // Only selected UUIDs are recorded, so an entity left out loses its rank.
        MINI_ORDER.put(pocket, selected.stream().map(Entity::getUUID).toList());
        return selected;
    }

    /**
     * Interleaves newcomers by type, round robin, starting with the types that have the fewest
     * retained entities and breaking ties by type key. For example, with retained pig, pig, cow
     * and newcomers pig, pig, cow, sheep, the counts are sheep 0, cow 1, pig 2, giving sheep, cow,
     * pig, pig.
     */
    static List<Entity> varied(List<Entity> discovered, List<Entity> retained) {
        Map<String, Integer> surviving = new HashMap<>();
        for (Entity entity : retained) {
            surviving.merge(typeKey(entity), 1, Integer::sum);
        }
        List<Entity> sourceOrder = new ArrayList<>(discovered);
        // Sorting by UUID makes each bucket's order independent of the order the candidates
        // arrived in.
        sourceOrder.sort(java.util.Comparator.comparing(Entity::getUUID));
        Map<String, ArrayDeque<Entity>> buckets = new LinkedHashMap<>();
        for (Entity entity : sourceOrder) {
            buckets.computeIfAbsent(typeKey(entity), key -> new ArrayDeque<>()).add(entity);
        }
        List<String> order = new ArrayList<>(buckets.keySet());
        order.sort(java.util.Comparator
                .comparingInt((String key) -> surviving.getOrDefault(key, 0))
                .thenComparing(key -> key));
        List<Entity> mixed = new ArrayList<>(discovered.size());
        // Each round polls at most one entity per type. Every newcomer sits in some bucket, so the
        // loop ends once all of them are placed.
        while (mixed.size() < discovered.size()) {
            for (String key : order) {
                Entity next = buckets.get(key).poll();
                if (next != null) mixed.add(next);
            }
        }
        return mixed;
    }

    private static String typeKey(Entity entity) {
        EntityType<?> type = entity.getType();
        return type == null ? "" : EntityType.getKey(type).toString();
    }

    /**
     * Keeps candidate order and admits first come, first served. Unsupported entities are skipped,
     * vehicles count toward MAX_VEHICLES only when admitted, and everything else counts toward
     * mobLimit.
     */
    static List<Entity> selectEntities(List<Entity> candidates,
            int mobLimit, boolean admitVehicles) {
        List<Entity> selected = new ArrayList<>();
        int mobs = 0;
        int vehicles = 0;
        for (Entity entity : candidates) {
            if (!MiniEntityTypes.supported(entity)) continue;
            if (MiniEntityTypes.vehicle(entity)) {
                if (!admitVehicles
                        || vehicles >= MiniEntityTypes.MAX_VEHICLES) {
                    continue;
                }
                vehicles++;
            } else if (mobs >= mobLimit) {
                continue;
            } else {
                mobs++;
            }
            selected.add(entity);
        }
        return selected;
    }

    /**
     * The fresh map replaces the old one, so entities no longer tracked drop out. Map.equals
     * ignores order, so a reordering alone does not mark the pocket dirty.
     */
    private static void readMobs(ServerLevel pocket) {
        Map<UUID, CompoundTag> mobs = new LinkedHashMap<>();
        for (Entity e : trackedEntities(pocket)) {
            CompoundTag tag = saveMob(e);
            if (tag != null) mobs.put(e.getUUID(), tag);
        }
        if (!mobs.equals(MINI_MOBS.put(pocket.dimension(), mobs))) {
            MINI_MOBS_DIRTY.add(pocket.dimension());
        }
    }

    static boolean miniMob(Entity entity) {
        return MiniEntityTypes.supported(entity);
    }

    // The full passenger save, with session-local state stripped.
    private static CompoundTag saveMob(Entity entity) {
        CompoundTag tag = new CompoundTag();
        try {
            if (!entity.saveAsPassenger(tag)) return null;
        } catch (Exception brokenModEntity) {
            return null;
        }
        for (String key : MOB_VOLATILE) {
            tag.remove(key);
        }
        // Pos is rewritten from the live coordinates.
        ListTag position = new ListTag();
        position.add(DoubleTag.valueOf(entity.getX()));
        position.add(DoubleTag.valueOf(entity.getY()));
        position.add(DoubleTag.valueOf(entity.getZ()));
        tag.put("Pos", position);
        // The vehicle flag lets saved tags be grouped by kind without the live entity.
        tag.putBoolean(MiniEntityTypes.VEHICLE,
                MiniEntityTypes.vehicle(entity));
        // Record the supported mount the mob rides.
        Entity vehicle = entity.getVehicle();
        // Passengers are stripped, so a rider is linked to its mount through the mount's UUID, and
        // only when that mount is a supported type.
        if (vehicle != null && MiniEntityTypes.supported(vehicle)) {
            tag.putUUID(MiniEntityTypes.MOUNT, vehicle.getUUID());
        }
        return tag;
    }

    /**
     * Stripped so that routine changes such as motion, hurt timers or fire ticks do not make two
     * saves of the same mob differ and cause a send. Nested passengers, inventories, trades and
     * loot data are removed as well.
     */
    private static final String[] MOB_VOLATILE = {"Motion", "FallDistance", "Fire", "Air",
            "PortalCooldown", "HurtTime", "HurtByTimestamp", "DeathTime", "AbsorptionAmount",
            "Brain", "FallFlying", "Passengers",
            "Offers", "Gossips", "Inventory", "Items",
            "LootTable", "LootTableSeed", "ArmorDropChances", "HandDropChances",
            "LastGossipDecay", "LastRestock", "RestocksToday", "Xp"};

    // Decorations and saved mobs of a pocket, as sent to players.
    private static CompoundTag payload(ResourceKey<Level> pocket) {
        // The stored scan is copied so that adding mobs does not alter it.
        CompoundTag decorations = MINI_ENTITIES.get(pocket);
        CompoundTag payload = decorations != null ? decorations.copy() : new CompoundTag();
        // The entities list is always present, even for a pocket never scanned.
        if (!payload.contains("entities", Tag.TAG_LIST)) payload.put("entities", new ListTag());
        ListTag mobs = new ListTag();
        Map<UUID, CompoundTag> retained = MINI_MOBS.get(pocket);
        // Mobs follow the saved map's insertion order.
        if (retained != null) mobs.addAll(retained.values());
        payload.put("mobs", mobs);
        return payload;
    }

    private static boolean empty(CompoundTag payload) {
        return payload.getList("entities", Tag.TAG_COMPOUND).isEmpty()
                && payload.getList("mobs", Tag.TAG_COMPOUND).isEmpty();
    }

    /**
     * The mobs list is rekeyed by UUID string into a compound, so comparing two appearances
     * ignores mob order.
     */
    static CompoundTag appearance(CompoundTag payload) {
        CompoundTag normalized = payload.copy();
        ListTag mobs = normalized.getList("mobs", Tag.TAG_COMPOUND);
        CompoundTag keyed = new CompoundTag();
        for (int i = 0; i < mobs.size(); i++) {
            CompoundTag mob = mobs.getCompound(i);
            // Position and pose change often without changing the look.
            mob.remove("Pos");
            mob.remove("Rotation");
            mob.remove("OnGround");
            if (mob.contains("Age")) {
                int age = mob.getInt("Age");
                // Preserve only the rendered phase.
                mob.putInt("Age", age < 0 ? -1 : 0);
            }
            // This expects every saved mob tag to carry a UUID.
            keyed.put(mob.getUUID("UUID").toString(), mob);
        }
        normalized.put("mobs", keyed);
        return normalized;
    }

    private static void send(MinecraftServer server, ResourceKey<Level> pocket) {
        CompoundTag payload = payload(pocket);
        // An empty payload is never sent for a pocket that was never sent. After the first send,
        // an empty one goes out so clients can clear the pocket.
        if (empty(payload) && !SENT.contains(pocket)) return;
        CompoundTag appearance = appearance(payload);
        // While live, skip payloads whose appearance is unchanged.
        if (MiniLive.active(pocket)
                && appearance.equals(SENT_APPEARANCE.get(pocket))) {
            return;
        }
        // The appearance and SENT are recorded before broadcasting; SENT is what lets
        // sendInitialState replay this pocket to players who join later.
        SENT_APPEARANCE.put(pocket, appearance);
        SENT.add(pocket);
        MiniEntitiesPayload packet = new MiniEntitiesPayload(pocket.location(), payload);
        // Only players with the entities channel receive the packet.
        for (ServerPlayer host : server.getPlayerList().getPlayers()) {
            if (host.connection.hasChannel(MiniEntitiesPayload.TYPE)) {
                PacketDistributor.sendToPlayer(host, packet);
            }
        }
    }

}

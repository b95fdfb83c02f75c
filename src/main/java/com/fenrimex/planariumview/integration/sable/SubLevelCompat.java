/*
 * Bridges this mod to an optional sub-level library that it reaches only through reflection.
 * available() resolves every needed class and method once and records whether all of them were
 * found. The query methods then read body poses, bounds and loaded chunks, and map plot-space
 * positions into the world. The server-side methods keep bodies loaded with force-load tickets and
 * tracking points, reload unloaded bodies, and sweep leftover tickets. Any reflective failure
 * after start-up goes through disable(), which turns the bridge off for the rest of the run.
 */
package com.fenrimex.planariumview.integration.sable;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.integration.SafeReflect;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Reflective bridge to Sable's sub-level API.
 *
 * <p>The container is obtained by a static call, bodies by {@code getAllSubLevels()}, world bounds by {@code boundingBox().toMojang()}, local bounds by {@code plot.getBoundingBox()} and chunks by {@code plot.getLoadedChunks()}.
 */
public final class SubLevelCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set on the first call to available() and never reset, so the lookup runs at most once even
     * after disable().
     */
    private static boolean initialized;
    private static boolean available;

    /**
     * Method handles filled by available(); a failed initialization can leave some of them set and
     * others null, so callers check available() before using them.
     */
    private static SafeReflect.Call container;
    private static SafeReflect.Call all;
    private static SafeReflect.Call containing;
    private static SafeReflect.Call inBounds;
    private static SafeReflect.Call pose;
    private static SafeReflect.Call bake;
    private static SafeReflect.Call bounds;
    private static SafeReflect.Call plot;
    private static SafeReflect.Call localBounds;
    private static SafeReflect.Call uniqueId;
    private static SafeReflect.Call removed;
    private static SafeReflect.Call loadedChunks;
    private static SafeReflect.Call chunk;
    private static SafeReflect.Call minX;
    private static SafeReflect.Call minY;
    private static SafeReflect.Call minZ;
    private static SafeReflect.Call maxX;
    private static SafeReflect.Call maxY;
    private static SafeReflect.Call maxZ;
    private static SafeReflect.Call worldBounds;

    /**
     * Ticket type instance created once during initialization; the add, remove and sweep calls all
     * compare against this same object.
     */
    private static Object visitorTicket;
    private static SafeReflect.Call addTicket;
    private static SafeReflect.Call removeTicket;
    private static SafeReflect.Call allTickets;
    private static SafeReflect.Call infoTickets;
    private static SafeReflect.Call ticketType;
    private static SafeReflect.Call ticketKey;
    private static SafeReflect.Call trackingPlayers;
    private static SafeReflect.Call byId;
    private static SafeReflect.Call holdingMap;
    private static SafeReflect.Call snatch;
    private static SafeReflect.Call trackingData;
    private static SafeReflect.Call trackingPoints;
    private static SafeReflect.Call pointBody;
    private static SafeReflect.Call pointPointer;
    private static SafeReflect.Call generatePoint;
    private static SafeReflect.Call getPoint;
    private static SafeReflect.Call setPoint;
    private static SafeReflect.Call pointPosition;
    private static SafeReflect.Call removePoint;

    /** @param transform the sub-level's baked logical pose. */
    public record Body(Object handle, UUID id, Matrix4d transform, AABB bounds,
                       BlockPos min, BlockPos max, List<LevelChunk> chunks) {
        /** Local-to-world matrix for a specific host position. */
        public Matrix4d at(BlockPos origin) {
            // Copies the stored pose before translating, so the record's matrix is not mutated;
            // with an identity pose and origin (2,64,-5), a local point (0.5,0,0.5) maps to
            // (2.5,64,-4.5).
            return new Matrix4d(transform).translate(origin.getX(), origin.getY(), origin.getZ());
        }
    }

    private SubLevelCompat() {}

    /**
     * Synchronized so that concurrent first callers cannot run the lookup twice or read a
     * half-filled set of handles.
     */
    public static synchronized boolean available() {
        if (!initialized) {
            // Marked before the lookup, so a failed attempt is not retried on later calls.
            initialized = true;
            try {
                // Class.forName puts the missing class name in the exception message; the handler
                // below uses this first lookup to tell an absent library from an incompatible one.
                var container = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
                var original = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
                var plot = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
                var pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
                var mojangBox = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3ic");
                // Resolved as a static method: every call site invokes it with a null receiver.
                SubLevelCompat.container = SafeReflect.find(container, "getContainer", Level.class);
                all = SafeReflect.find(container, "getAllSubLevels");
                containing = SafeReflect.find(container, "getPlot", ChunkPos.class);
                inBounds = SafeReflect.find(container, "inBounds", ChunkPos.class);
                SubLevelCompat.pose = SafeReflect.find(original, "logicalPose");
                bake = SafeReflect.find(pose, "bakeIntoMatrix", Matrix4d.class);
                SubLevelCompat.bounds = SafeReflect.find(original, "boundingBox");
                worldBounds = SafeReflect.find(Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc"), "toMojang");
                SubLevelCompat.plot = SafeReflect.find(original, "getPlot");
                uniqueId = SafeReflect.find(original, "getUniqueId");
                removed = SafeReflect.find(original, "isRemoved");
                localBounds = SafeReflect.find(plot, "getBoundingBox");
                SubLevelCompat.loadedChunks = SafeReflect.find(plot, "getLoadedChunks");
                chunk = SafeReflect.find(Class.forName("dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder"), "getChunk");
                minX = SafeReflect.find(mojangBox, "minX");
                minY = SafeReflect.find(mojangBox, "minY");
                minZ = SafeReflect.find(mojangBox, "minZ");
                maxX = SafeReflect.find(mojangBox, "maxX");
                maxY = SafeReflect.find(mojangBox, "maxY");
                maxZ = SafeReflect.find(mojangBox, "maxZ");
                // The mod's own force-load ticket type, keeping a sub-level loaded.
                var server = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer");
                var serverSub = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
                trackingPlayers = SafeReflect.find(serverSub, "getTrackingPlayers");
                var ticketType = Class.forName("dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType");
                // Registers this mod's ticket type with string keys, which matches the String keys
                // that pin() passes.
                visitorTicket = SafeReflect.find(ticketType, "create", ResourceLocation.class, Codec.class)
                        .invoke(null, ResourceLocation.fromNamespaceAndPath("planariumview", "visitor"), Codec.STRING);
                // Both ticket calls take the body, the ticket type and a key of any type; the key
                // is what keeps several tickets on one body apart.
                addTicket = SafeReflect.find(server, "addForceLoadTicket", serverSub, ticketType, Object.class);
                removeTicket = SafeReflect.find(server, "removeForceLoadTicket", serverSub, ticketType, Object.class);
                // Ticket inventory, used to sweep leftover visitor tickets.
                allTickets = SafeReflect.find(server, "getAllTickets");
                infoTickets = SafeReflect.find(Class.forName("dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo"), "tickets");
                var ticket = Class.forName("dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket");
                SubLevelCompat.ticketType = SafeReflect.find(ticket, "type");
                SubLevelCompat.ticketKey = SafeReflect.find(ticket, "key");
                // Lookup of a vessel by id and reload from its saved pointer.
                SubLevelCompat.byId = SafeReflect.find(container, "getSubLevel", UUID.class);
                holdingMap = SafeReflect.find(server, "getHoldingChunkMap");
                var pointerType = Class.forName("dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer");
                snatch = SafeReflect.find(
                        Class.forName("dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap"),
                        "snatchAndLoad", pointerType, UUID.class);
                var tracking = Class.forName("dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData");
                var point = Class.forName("dev.ryanhcode.sable.sublevel.tracking_points.TrackingPoint");
                trackingData = SafeReflect.find(tracking, "getOrLoad", ServerLevel.class);
                trackingPoints = SafeReflect.find(tracking, "getAllTrackingPoints");
                pointBody = SafeReflect.find(point, "subLevelID");
                pointPointer = SafeReflect.find(point, "lastSavedSubLevelPointer");
                pointPosition = SafeReflect.find(point, "point");
                generatePoint = SafeReflect.find(tracking, "generateTrackingPoint",
                        Vec3.class, serverSub);
                getPoint = SafeReflect.find(tracking, "getTrackingPoint", UUID.class);
                setPoint = SafeReflect.find(tracking, "setTrackingPoint", UUID.class, point);
                removePoint = SafeReflect.find(tracking, "removeTrackingPoint", UUID.class);
                // Set only after every lookup above has succeeded, so a true value means every
                // handle is usable.
                available = true;
                LOGGER.info("[Planarium Panorama] Sable sub-level support enabled");
            } catch (ClassNotFoundException missingSable) {
                // When the very first class is absent, the library is simply not installed and
                // nothing is logged; any other missing class points to a mismatched version and is
                // logged as a warning.
                if (!"dev.ryanhcode.sable.api.sublevel.SubLevelContainer".equals(missingSable.getMessage())) {
                    LOGGER.warn("[Planarium Panorama] Sable API class is missing; sub-level support disabled", missingSable);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException incompatibleSable) {
                LOGGER.warn("[Planarium Panorama] Unsupported Sable API; sub-level support disabled", incompatibleSable);
            }
        }
        return available;
    }

    /** Non-removed sub-levels whose world bounds intersect {@code area}. */
    public static List<Body> bodies(Level level, AABB area) {
        // Returns an immutable empty list when the bridge is off or the level has no container, so
        // callers can always iterate the result.
        if (!available()) return List.of();
        try {
            var subLevelContainer = container.invoke(null, level);
            if (subLevelContainer == null) return List.of();
            List<Body> result = new ArrayList<>();
            for (var original : (Iterable<?>) all.invoke(subLevelContainer)) {
                // Removed bodies are skipped before any bounds are read.
                if ((Boolean) removed.invoke(original)) continue;
                AABB world = (AABB) worldBounds.invoke(bounds.invoke(original));
                if (world.intersects(area)) {
                    // read() returns null for a body whose plot has no local bounds, and such a
                    // body is left out of the result.
                    var body = read(original, world);
                    if (body != null) result.add(body);
                }
            }
            return result;
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return List.of();
        }
    }

    /** Baked pose of the sub-level whose plot holds {@code hostPos} if any, otherwise identity, plus the final translation to the host position. */
    public static Matrix4d anchor(Level level, BlockPos hostPos) {
        // Starts as the identity, so a position outside any plot gets only the host translation.
        var transform = new Matrix4d();
        if (available()) {
            try {
                var subLevelContainer = container.invoke(null, level);
                var hostPlot = subLevelContainer == null ? null : containing.invoke(subLevelContainer, new ChunkPos(hostPos));
                if (hostPlot != null) {
                    // getSubLevel is resolved on the plot's runtime class on each call rather than
                    // cached during initialization.
                    var owner = SafeReflect.find(hostPlot.getClass(), "getSubLevel").invoke(hostPlot);
                    bake.invoke(pose.invoke(owner), transform);
                }
            } catch (ReflectiveOperationException | LinkageError unsupported) {
                disable(unsupported);
            }
        }
        // JOML's translate post-multiplies, so the host offset is applied in plot space before the
        // pose; with an identity pose and host (5,64,-3), the result is a pure translation by
        // (5,64,-3).
        return transform.translate(hostPos.getX(), hostPos.getY(), hostPos.getZ());
    }

    /** Id of the live sub-level body whose plot holds this position, or null when there is none. */
    public static UUID ownerId(Level level, BlockPos pos) {
        // ownerAt already filters out removed bodies and turns bridge failures into null.
        var body = ownerAt(level, pos);
        if (body == null) return null;
        try {
            return (UUID) uniqueId.invoke(body);
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return null;
        }
    }

    /** Full transform if {@code pos} belongs to the given body, null if it belongs to another body or to none. */
    public static Matrix4d anchorOnBody(Level level, BlockPos pos, UUID bodyId) {
        var body = ownerAt(level, pos);
        if (body == null) return null;
        try {
            // bodyId must not be null; a position on a different body gives null, as does one on
            // no body.
            if (!bodyId.equals(uniqueId.invoke(body))) return null;
            var transform = new Matrix4d();
            bake.invoke(pose.invoke(body), transform);
            // Same composition as anchor(): the body's pose followed by the host offset, but only
            // for the requested body.
            return transform.translate(pos.getX(), pos.getY(), pos.getZ());
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return null;
        }
    }

    /**
     * Returns the library's raw body object for the plot that holds the position; it is null when
     * there is no plot, no owning body, or the owner is removed.
     */
    private static Object ownerAt(Level level, BlockPos pos) {
        if (!available()) return null;
        try {
            var subLevelContainer = container.invoke(null, level);
            var storage = subLevelContainer == null ? null : containing.invoke(subLevelContainer, new ChunkPos(pos));
            if (storage == null) return null;
            var body = SafeReflect.find(storage.getClass(), "getSubLevel").invoke(storage);
            // The null check runs first, so isRemoved is never invoked on a missing body.
            return body == null || (Boolean) removed.invoke(body) ? null : body;
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return null;
        }
    }

    /** True when the position lies in the container's plot space. If the bridge fails, the position is treated as plot space. */
    public static boolean isPlotSpace(Level level, BlockPos pos) {
        // With the bridge off, nothing counts as plot space.
        if (!available()) return false;
        try {
            var subLevelContainer = container.invoke(null, level);
            // The test works on the chunk, so every block in a chunk gets the same answer.
            return subLevelContainer != null && (Boolean) inBounds.invoke(subLevelContainer, new ChunkPos(pos));
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return true;
        }
    }

    /** Transform a plot-space position into world space without a matrix stack. */
    public static Vec3 worldPosition(Level level, Vec3 plotPos) {
        // BlockPos.containing floors each coordinate; for plot position (10.25,70.5,-3.75) the
        // block is (10,70,-4).
        var block = BlockPos.containing(plotPos);
        // The remaining fraction, here (0.25,0.5,0.25), is transformed by a matrix that already
        // includes the block offset, so the full plot position passes through the body's pose.
        var world = anchor(level, block).transformPosition(
                new Vector3d(plotPos.x - block.getX(), plotPos.y - block.getY(), plotPos.z - block.getZ()));
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Register or release the visitor ticket keeping the body loaded, keyed by the given holder.
     */
    public static void pin(ServerLevel level, Object body, UUID holder, boolean active) {
        // The holder's UUID string is the ticket key, so each holder owns one ticket per body.
        pin(level, body, holder.toString(), active);
    }

    /** Anchor ticket and tracking point for the frame holding {@code position}. Keyed apart from the holder's pin. */
    public static Object holdAnchor(ServerLevel level, BlockPos position, UUID key, Object previous) {
        // The caller keeps the returned body and passes it back as previous on the next call; with
        // the bridge off, that value is returned unchanged.
        if (!available()) return previous;
        try {
            var subLevelContainer = container.invoke(null, level);
            var hostPlot = subLevelContainer == null ? null : containing.invoke(subLevelContainer, new ChunkPos(position));
            var owner = hostPlot == null ? null : SafeReflect.find(hostPlot.getClass(), "getSubLevel").invoke(hostPlot);
            // Compared by reference; when the frame is still on the same body, or on no body both
            // times, the ticket and point are left as they are.
            if (owner == previous) return owner;
            // The anchor ticket on the previous body is dropped before the new body is pinned, so
            // a frame never holds anchor tickets on two bodies at once.
            releaseAnchor(level, key, previous);
            if (owner != null) {
                // The "/anchor" suffix matches releaseAnchor(), so that method removes exactly
                // this ticket.
                pin(level, owner, key + "/anchor", true);
                var data = trackingData.invoke(null, level);
                // A name-based UUID depends only on the key, so repeated calls with the same key
                // find and overwrite the same tracking point.
                var pointKey = UUID.nameUUIDFromBytes(("planariumview:anchor:" + key).getBytes(StandardCharsets.UTF_8));
                var existing = getPoint.invoke(data, pointKey);
                var wanted = new Vector3d(position.getX(), position.getY(), position.getZ());
                // The point is rebuilt only when it is missing, bound to another body, or stored
                // at a different position; otherwise it is reused.
                if (existing == null || !uniqueId.invoke(owner).equals(pointBody.invoke(existing))
                        || !wanted.equals(pointPosition.invoke(existing))) {
                    // The library creates points only under its own fresh id, so a temporary point
                    // is generated first.
                    var temp = (UUID) generatePoint.invoke(data, Vec3.atLowerCornerOf(position), owner);
                    // The generated point is stored again under the stable key, and the temporary
                    // entry is then removed, leaving one point per key.
                    setPoint.invoke(data, pointKey, getPoint.invoke(data, temp));
                    removePoint.invoke(data, temp);
                }
            }
            // The return value is null when the position is not in any plot; the previous anchor
            // has still been released at this point.
            return owner;
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return previous;
        }
    }

    /**
     * Takes the body that holdAnchor returned; a null body means nothing was pinned and nothing is
     * done.
     */
    public static void releaseAnchor(ServerLevel level, UUID key, Object body) {
        if (body != null) pin(level, body, key + "/anchor", false);
    }

    /** Time of the last failed restore per (dimension, body), to throttle retries. */
    private static final Map<RestoreKey, Long> FAILED_RESTORE = new ConcurrentHashMap<>();
    /**
     * The cooldown is measured with System.nanoTime, where only differences between readings are
     * meaningful.
     */
    private static final long RESTORE_RETRY_NANOS = TimeUnit.SECONDS.toNanos(10);

    /**
     * The dimension is part of the key, so the same body id is throttled separately in each level.
     */
    private record RestoreKey(ResourceKey<Level> dimension, UUID body) {}

    /** Forget every failed restore attempt. */
    public static void clearRestoreFailures() {
        // Clears the cooldown so that the next restore() call for any body scans its tracking
        // points at once.
        FAILED_RESTORE.clear();
    }

    /** Make sure the body is loaded, reloading it from its tracking points if needed. */
    public static boolean restore(ServerLevel level, UUID bodyId) {
        // Returns true only when the body is loaded and not removed at the end of the call.
        if (!available()) return false;
        try {
            var subLevelContainer = container.invoke(null, level);
            if (subLevelContainer == null) return false;
            var key = new RestoreKey(level.dimension(), bodyId);
            // A body that is already live needs no reload, and any earlier failure for it is
            // forgotten.
            var loaded = byId.invoke(subLevelContainer, bodyId);
            if (loaded != null && !(Boolean) removed.invoke(loaded)) {
                FAILED_RESTORE.remove(key);
                return true;
            }
            long now = System.nanoTime();
            var failedAt = FAILED_RESTORE.get(key);
            // With a failure recorded at time t, a call at t+4 s returns false without scanning,
            // while a call at t+10 s scans again.
            if (failedAt != null && now - failedAt < RESTORE_RETRY_NANOS) return false;
            LOGGER.debug("[Planarium Panorama] Vaisseau {} absent : rechargement par ses points de suivi", bodyId);
            var data = trackingData.invoke(null, level);
            for (var detail : (Iterable<?>) trackingPoints.invoke(data)) {
                // Entries of the tracking-point map are read for their values, and each value is a
                // tracking point.
                var point = ((Map.Entry<?, ?>) detail).getValue();
                if (!bodyId.equals(pointBody.invoke(point))) continue;
                var pointer = pointPointer.invoke(point);
                if (pointer == null) continue;
                // Loads the body from the saved pointer of this point, then checks again by id; if
                // the body is still missing, the next matching point is tried.
                snatch.invoke(holdingMap.invoke(subLevelContainer), pointer, bodyId);
                loaded = byId.invoke(subLevelContainer, bodyId);
                if (loaded != null && !(Boolean) removed.invoke(loaded)) {
                    FAILED_RESTORE.remove(key);
                    LOGGER.debug("[Planarium Panorama] Vaisseau {} recharge", bodyId);
                    return true;
                }
            }
            // Reached when no point with a usable pointer brought the body back, which starts the
            // cooldown.
            FAILED_RESTORE.put(key, now);
            LOGGER.debug("[Planarium Panorama] Vaisseau {} : rechargement echoue, nouvel essai dans {} s", bodyId, RESTORE_RETRY_NANOS / 1_000_000_000L);
            return false;
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return false;
        }
    }

    /**
     * Shared by pin(), holdAnchor() and releaseAnchor(); active adds the keyed ticket and inactive
     * removes it.
     */
    private static void pin(ServerLevel level, Object body, String keyName, boolean active) {
        // Releasing needs only the remove handle, so tickets can still be removed after disable()
        // has turned the bridge off.
        if (!(active ? available() : removeTicket != null)) return;
        try {
            var subLevelContainer = container.invoke(null, level);
            // Without a container the call does nothing, and the ticket stays as it was.
            if (subLevelContainer != null) {
                (active ? addTicket : removeTicket).invoke(subLevelContainer, body, visitorTicket, keyName);
            }
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
        }
    }

    /** Plot position of a Planarium for {@code dimension} on the given body. With no reference point the first one found is returned, otherwise the closest within {@code maxDistance}. */
    public static BlockPos findPlanarium(ServerLevel level, ResourceKey<Level> dimension, BlockPos anchor,
            UUID bodyId, double maxDistance) {
        // Loading the body first, so a machine on an unloaded body is found as well.
        if (!restore(level, bodyId)) return null;
        // restore() has just confirmed that the body is loaded, so the id lookup finds it.
        try {
            var body = byId.invoke(container.invoke(null, level), bodyId);
            var storage = plot.invoke(body);
            BlockPos best = null;
            // A squared limit is used to compare against squared distances; maxDistance 8 gives
            // 64, so a tile 3 blocks off in x and 4 in z (25) is accepted.
            double bestDistance = maxDistance * maxDistance;
            for (var holder : (Collection<?>) loadedChunks.invoke(storage)) {
                for (BlockEntity block : ((LevelChunk) chunk.invoke(holder)).getBlockEntities().values()) {
                    // tile.key holds the dimension the machine is bound to; tiles for other
                    // dimensions are skipped.
                    if (!(block instanceof PlanariumTile tile) || !dimension.equals(tile.key)) continue;
                    // Both positions are plot-space block positions here, so the body's pose plays
                    // no part.
                    double distance = anchor == null ? 0.0 : tile.getBlockPos().distSqr(anchor);
                    // With no anchor, the first matching tile wins and maxDistance is ignored;
                    // otherwise the strict comparison keeps the earlier tile on equal distances.
                    if (anchor == null ? best == null : distance < bestDistance) {
                        bestDistance = distance;
                        best = tile.getBlockPos().immutable();
                    }
                }
            }
            return best;
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
            return null;
        }
    }

    /**
     * Drop the player from the tracking players of every sub-level in the given level.
     */
    public static void forgetTracking(ServerLevel from, UUID player) {
        // Affects only bodies that the container currently lists.
        if (!available()) return;
        try {
            var subLevelContainer = container.invoke(null, from);
            if (subLevelContainer == null) return;
            // Removes the player's UUID from the collection that each body returns for its
            // tracking players.
            for (var body : (Iterable<?>) all.invoke(subLevelContainer)) {
                ((Collection<?>) trackingPlayers.invoke(body)).remove(player);
            }
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
        }
    }

    /** Remove this mod's visitor tickets from every sub-level, then strip any left in the ticket sets and mark the saved ticket data dirty. */
    public static void clearVisitorTickets(ServerLevel level) {
        // Run on a server level; its two passes work on one snapshot of the ticket map.
        if (!available()) return;
        try {
            var subLevelContainer = container.invoke(null, level);
            if (subLevelContainer == null) return;
            // The map is looked up by body UUID, which is why uniqueId is used as the key below.
            var tickets = (Map<?, ?>) allTickets.invoke(subLevelContainer);
            for (var original : (Iterable<?>) all.invoke(subLevelContainer)) {
                // Bodies with no ticket entry are skipped.
                var info = tickets.get(uniqueId.invoke(original));
                if (info == null) continue;
                // The tickets are copied first, because the remove call can change the set while
                // it is being iterated.
                for (var ticket : new ArrayList<>((Collection<?>) infoTickets.invoke(info))) {
                    if (visitorTicket.equals(ticketType.invoke(ticket))) {
                        removeTicket.invoke(subLevelContainer, original, visitorTicket, ticketKey.invoke(ticket));
                    }
                }
            }
            // Second pass: strip visitor tickets still held directly in the backing sets.
            boolean stripped = false;
            // Covers every ticket entry, including those for ids the first pass did not reach,
            // such as bodies missing from getAllSubLevels.
            for (var info : tickets.values()) {
                var set = (Collection<?>) infoTickets.invoke(info);
                // The copy lets the loop remove from the live set; stripped becomes true only if a
                // removal actually changed the set.
                for (var candidate : new ArrayList<>(set)) {
                    if (visitorTicket.equals(ticketType.invoke(candidate))) stripped |= set.remove(candidate);
                }
            }
            // Marking the saved ticket data dirty makes the direct removals get written; nothing
            // is marked when this pass removed nothing.
            if (stripped) {
                var saved = SafeReflect.find(Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelTicketsSavedData"),
                        "getOrLoad", ServerLevel.class).invoke(null, level);
                ((SavedData) saved).setDirty();
            }
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            disable(unsupported);
        }
    }

    /**
     * Searches in world space: candidate bodies come from their world bounds, while the result is
     * the tile's plot-space position.
     */
    public static BlockPos findPlanarium(Level level, ResourceKey<Level> dimension, Vec3 anchor, double maxDistance) {
        BlockPos best = null;
        double bestDistance = maxDistance * maxDistance;
        // A cube of half-size maxDistance around the anchor selects candidate bodies; the
        // squared-distance check below then narrows it to a sphere.
        var region = new AABB(anchor, anchor).inflate(maxDistance);
        for (var body : bodies(level, region)) {
            for (var chunk : body.chunks()) {
                for (BlockEntity block : chunk.getBlockEntities().values()) {
                    if (!(block instanceof PlanariumTile tile) || !dimension.equals(tile.key)) continue;
                    // Uses the body's pose without the host offset, so the tile's lower block
                    // corner is mapped into the world.
                    var world = body.transform().transformPosition(new Vector3d(
                            tile.getBlockPos().getX(), tile.getBlockPos().getY(), tile.getBlockPos().getZ()));
                    // With anchor (0,64,0) and a tile mapped to (3,64,4), the squared distance is
                    // 25.
                    double distance = world.distanceSquared(anchor.x, anchor.y, anchor.z);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = tile.getBlockPos().immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Snapshots a body's handle, id, pose, bounds and currently loaded chunks; the snapshot does
     * not follow later movement of the body.
     */
    private static Body read(Object original, AABB world) throws ReflectiveOperationException {
        var storage = plot.invoke(original);
        var local = localBounds.invoke(storage);
        // A plot without local bounds yields null, and bodies() leaves such bodies out.
        if (local == null) return null;
        List<LevelChunk> chunks = new ArrayList<>();
        for (var holder : (Collection<?>) loadedChunks.invoke(storage)) {
            chunks.add((LevelChunk) chunk.invoke(holder));
        }
        // The pose is baked into a fresh matrix, so each Body owns its own copy.
        var transform = new Matrix4d();
        bake.invoke(pose.invoke(original), transform);
        return new Body(original, (UUID) uniqueId.invoke(original), transform, world,
                new BlockPos((Integer) minX.invoke(local), (Integer) minY.invoke(local), (Integer) minZ.invoke(local)),
                new BlockPos((Integer) maxX.invoke(local), (Integer) maxY.invoke(local), (Integer) maxZ.invoke(local)),
                chunks);
    }

    /**
     * Called on any reflective failure after start-up; initialized stays true, so available()
     * keeps returning false for the rest of the run.
     */
    private static void disable(Throwable cause) {
        // Only the first failure is logged, which keeps repeated calls from flooding the log.
        if (available) {
            LOGGER.warn("[Planarium Panorama] Sable bridge failed; sub-level support disabled", cause);
        }
        available = false;
    }
}

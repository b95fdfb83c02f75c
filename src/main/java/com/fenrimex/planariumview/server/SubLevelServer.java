/*
 * Streams the blocks of physics bodies reported by SubLevelCompat to clients as 16-block section
 * captures, each placed by its own pose under an anchor matrix. send walks each body's non-empty
 * sections and its moving contraptions, recaptures a section only when it is new, moved, due or
 * dirty, and queues geometry or light-only packets that run after the frame packet listing every
 * visible section pose. Scenes keyed by player, dimension and miniature flag hold per-part capture
 * state, pinned body handles, motion tracking and contraption lanes. Planarium tiles register
 * nearby players as miniature viewers through seen, and updateMiniatures drives those views each
 * tick until the dimension stays empty. forget, reset and clear release pins and state.
 */
package com.fenrimex.planariumview.server;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideFluids;
import com.fenrimex.planariumview.core.network.SubLevelPayload;
import com.fenrimex.planariumview.core.network.SubLevelTransforms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;

/** 16 블록씩 묶어 내 고정된 내부 좌표를 현재 앵커 자세로 붙어서 보낸다. */
public final class SubLevelServer {
    /**
     * Caps frames per send: both section loops stop adding once frames reaches it, and sections
     * past the cap are not added to seen, so their parts are pruned.
     */
    private static final int MAX_PARTS = 256;
    /**
     * Deadline for non-urgent recaptures in one send call, measured from before the body loop, so
     * mandatory captures also use it up.
     */
    private static final long REFRESH_BUDGET_NANOS = 2_000_000L;
    /**
     * Ticks a body's pose must stay within tolerance before a pose change since capture triggers
     * recapture.
     */
    private static final long SETTLED_TICKS = 20L;
    /**
     * Y shift added to each contraption section origin to form the capture origin handed to
     * ContraptionCapture.capture, together with the X lane from offsetX.
     */
    private static final int CONTRAPTION_Y = -1_000_000;
    /**
     * Extra width added to every contraption lane beyond the X range its sections need.
     */
    private static final int CONTRAPTION_GAP = 64;

    /**
     * Per-dimension miniature state: the source level, viewer UUIDs mapped to expiry ticks, and
     * the last tick bodies were found in JAR.
     */
    private static final class Miniature {
        final ServerLevel level;
        final Map<UUID, Long> viewers = new HashMap<>();
        long lastBody;

        Miniature(ServerLevel level) {
            this.level = level;
            // Starting lastBody at creation makes the EMPTY_AFTER countdown run from creation, not
            // from tick zero.
            this.lastBody = level.getServer().getTickCount();
            // Adds level-2 region tickets on chunks (0,0), (0,1), (1,0) and (1,1), which cover
            // blocks 0 to 31 in X and Z, keyed by the dimension's location.
            for (int x = 0; x <= 1; x++) {
                for (int z = 0; z <= 1; z++) {
                    level.getChunkSource().addRegionTicket(MINIATURE_TICKET, new ChunkPos(x, z), 2,
                            level.dimension().location());
                }
            }
        }

        /**
         * Must pass the same chunks, level and key as the constructor so exactly those tickets are
         * removed; each removal path below calls it once per dropped miniature.
         */
        void close() {
            for (int x = 0; x <= 1; x++) {
                for (int z = 0; z <= 1; z++) {
                    level.getChunkSource().removeRegionTicket(MINIATURE_TICKET, new ChunkPos(x, z), 2,
                            level.dimension().location());
                }
            }
        }

    }

    /**
     * Shared static scene state; a scene is created lazily by send and removed by forget, clear or
     * the miniature paths.
     */
    private static final Map<Key, Scene> SCENES = new HashMap<>();
    private static final Map<ResourceKey<Level>, Miniature> MINIATURES = new HashMap<>();

    /**
     * Players who switched the view off with setEnabled; enabled also requires ServerView.enabled.
     */
    private static final Set<UUID> DISABLED = new HashSet<>();

    private SubLevelServer() {}

    public static void setEnabled(UUID player, boolean enabled) {
        // remove and add report whether the set changed, so forget runs only on a real toggle,
        // dropping the player's scenes and miniature viewer entries.
        boolean changed = enabled ? DISABLED.remove(player) : DISABLED.add(player);
        if (changed) forget(player);
    }

    /**
     * Wipes every per-player record, unlike setEnabled, which keeps the flag it sets.
     */
    public static void reset(UUID player) {
        forget(player);
        DISABLED.remove(player);
        DIMENSION_CHANGED.remove(player);
    }

    private static boolean enabled(UUID player) {
        return ServerView.enabled(player) && !DISABLED.contains(player);
    }
    /**
     * Area of the miniature dimension scanned for bodies and sent: -1 to 33 in X and Z, 0 to 34 in
     * Y.
     */
    private static final AABB JAR = new AABB(-1,0,-1,33,34,33);
    private static final long EMPTY_AFTER = 200;
    /**
     * Dimension key mapped to the template version recorded when its miniature shut down for
     * emptiness.
     */
    private static final Map<ResourceKey<Level>, Long> EMPTY = new HashMap<>();
    /**
     * Player mapped to the tick of their last dimension change; new geometry within RESEND_WINDOW
     * ticks of it gets three extra resends.
     */
    private static final Map<UUID, Long> DIMENSION_CHANGED = new HashMap<>();
    private static final long RESEND_WINDOW = 200;
    /**
     * Ticket keys are ordered by ResourceLocation comparison.
     */
    private static final TicketType<ResourceLocation> MINIATURE_TICKET = TicketType.create(
            "planariumview_miniature", ResourceLocation::compareTo);

    /**
     * Runs only every 20 game ticks, and only for a server-side tile with a key whose dimension
     * exists, while SubLevelCompat is available.
     */
    public static void seen(PlanariumTile tile) {
        if (tile.key == null || !(tile.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % 20 != 0 || !SubLevelCompat.available()) return;
        ServerLevel source = level.getServer().getLevel(tile.key);
        if (source == null) return;
        // A dimension marked empty stays skipped while its template version matches the stored one
        // and JAR still has no bodies; otherwise the mark is cleared. emptyAt is unboxed, so ==
        // compares values.
        Long emptyAt = EMPTY.get(tile.key);
        if (emptyAt != null) {
            if (emptyAt == templateVersion(tile.key) && SubLevelCompat.bodies(source, JAR).isEmpty()) return;
            EMPTY.remove(tile.key);
        }
        // Distance is measured from the tile centre after SubLevelCompat.worldPosition converts
        // it.
        Vec3 center = SubLevelCompat.worldPosition(level, Vec3.atCenterOf(tile.getBlockPos()));
        // Expiry uses server ticks, 60 ahead, while refreshes come every 20 game ticks, so a
        // viewer survives about two missed refreshes.
        long expires = level.getServer().getTickCount() + 60;
        for (ServerPlayer player : level.players()) {
            // Only players within 64 blocks who have the view enabled and the payload channel
            // become viewers.
            if (!enabled(player.getUUID()) || player.distanceToSqr(center) > 64 * 64
                    || !player.connection.hasChannel(SubLevelPayload.TYPE))
                continue;
            // Creating the Miniature places the chunk tickets; a repeat sighting only moves the
            // player's expiry forward.
            MINIATURES.computeIfAbsent(tile.key, key -> new Miniature(source))
                    .viewers.put(player.getUUID(), expires);
        }
    }
    /**
     * Meant to run once per server tick: expires viewers, shuts down empty miniatures, then sends
     * each remaining viewer the JAR scene.
     */
    public static void updateMiniatures(MinecraftServer server) {
        long now = server.getTickCount();
        MINIATURES.entrySet().removeIf(entry -> {
            Miniature miniature = entry.getValue();
            // A viewer is dropped when their expiry has passed, they are offline or the view is
            // disabled; their miniature scene is removed with them.
            miniature.viewers.entrySet().removeIf(viewer -> {
                ServerPlayer player = server.getPlayerList().getPlayer(viewer.getKey());
                if (viewer.getValue() > now && player != null && enabled(viewer.getKey())) return false;
                SCENES.remove(new Key(viewer.getKey(), entry.getKey().location(), true));
                return true;
            });
            // With no viewers left, tickets are released and the entry removed.
            if (miniature.viewers.isEmpty()) {
                miniature.close();
                return true;
            }
            // Bodies are checked every 20 ticks; lastBody moves only when some are found.
            if (now % 20 == 0) {
                if (!SubLevelCompat.bodies(miniature.level, JAR).isEmpty()) {
                    miniature.lastBody = now;
                } else if (now - miniature.lastBody >= EMPTY_AFTER) {
                    EMPTY.put(entry.getKey(), templateVersion(entry.getKey()));
                    for (UUID viewer : miniature.viewers.keySet()) {
                        SCENES.remove(new Key(viewer, entry.getKey().location(), true));
                        ServerPlayer player = server.getPlayerList().getPlayer(viewer);
                        if (player != null && player.connection.hasChannel(SubLevelPayload.TYPE))
                            frames(player, entry.getKey().location(), true,
                                    new ListTag(), new Matrix4d(), now, miniature.level);
                    }
                    miniature.close();
                    return true;
                }
            }
            // Resetting the level's empty-time counter keeps it ticking although no player stands
            // in it.
            miniature.level.resetEmptyTime();
            for (UUID viewer : miniature.viewers.keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(viewer);
                if (player != null) {
                    // Miniature sends use JAR, an identity anchor, no hidden block and no pinning.
                    send(player, entry.getKey().location(), miniature.level,
                            JAR, new Matrix4d(), true, null, false);
                }
            }
            return false;
        });
    }

    /**
     * Version is the planarium entry's lastUpdated; a missing entry yields Long.MIN_VALUE, so two
     * missing reads compare equal.
     */
    private static long templateVersion(ResourceKey<Level> dimension) {
        var entry = PlanariumTile.dimManager.entries.get(dimension);
        return entry == null ? Long.MIN_VALUE : entry.lastUpdated();
    }

    /** Schedules re-sends of stored geometry after the player's dimension change. */
    public static void dimensionChanged(UUID player, long now) {
        // Only parts already sent at least once get three resends starting 20 ticks later; the
        // stored tick also makes exchange schedule resends for geometry captured in the next
        // RESEND_WINDOW ticks.
        DIMENSION_CHANGED.put(player, now);
        for (var entry : SCENES.entrySet()) {
            if (!entry.getKey().player().equals(player)) continue;
            for (Part part : entry.getValue().parts.values()) {
                if (part.previous == null) continue;
                part.resends = 3;
                part.resendAt = now + 20;
            }
        }
    }

    /** A block in this level changed; marks the parts around it for recapture. */
    public static void dirty(ServerLevel level, BlockPos pos) {
        for (Scene scene : SCENES.values()) {
            if (!level.dimension().location().equals(scene.source)) continue;
            for (Part part : scene.parts.values()) {
                // Section test uses the origin's unit box grown by 17: for origin (0,0,0) it holds
                // blocks -17 to 17 on each axis, past the section plus its border. World bounds
                // are grown by 15. Marked parts are recaptured only once coalesce has elapsed.
                if (part.origin != null && new AABB(part.origin).inflate(17).contains(pos.getX(), pos.getY(), pos.getZ())
                        || part.worldBounds != null && part.worldBounds.inflate(15)
                                .contains(pos.getX(), pos.getY(), pos.getZ()))
                    part.dirty = true;
            }
        }
    }
    /**
     * area is in level coordinates; anchor is written into the frame packet; hidden names a block
     * left out of captures; active pins each body in the area for the player.
     */
    public static void send(ServerPlayer player, ResourceLocation dimension, ServerLevel level,
            AABB area, Matrix4d anchor, boolean miniature, BlockPos hidden, boolean active) {
        if (!SubLevelCompat.available() || !player.connection.hasChannel(SubLevelPayload.TYPE)) return;
        long now = level.getServer().getTickCount();
        // For a disabled player no scene is touched; an outside view gets an empty frame list when
        // the anchor translation differs from hidden's coordinates or every 20 ticks.
        if (!enabled(player.getUUID())) {
            boolean moving = hidden != null && (anchor.m30() != hidden.getX()
                    || anchor.m31() != hidden.getY() || anchor.m32() != hidden.getZ());
            if (!miniature && (moving || now % 20 == 0))
                frames(player, dimension, false, new ListTag(), anchor, now, level);
            return;
        }
        Key key = new Key(player.getUUID(), dimension, miniature);
        Scene scene = SCENES.computeIfAbsent(key, ignored -> new Scene());
        // Level and source are refreshed on every call so dirty matching and pin release use the
        // latest level.
        scene.level = level;
        scene.source = level.dimension().location();
        int intervalSeconds = Config.BLOCK_UPDATE_SECONDS.get();
        // Dirty recapture waits at least max(5, interval) seconds since the last capture, e.g.
        // interval 2 gives 100 ticks; an interval of 0 turns dirty recapture off.
        long coalesce = Math.max(5, intervalSeconds) * 20L;
        // Periodic recapture is at least 60 seconds apart, e.g. 30 configured gives 1200 ticks; 0
        // or less makes it never due.
        long refresh = Config.REFRESH_SECONDS.get() > 0
                ? Math.max(60, Config.REFRESH_SECONDS.get()) * 20L : Long.MAX_VALUE;
        Set<String> seen = new HashSet<>();
        ListTag frames = new ListTag();

        Set<UUID> pinnedBodies = new HashSet<>();
        List<Runnable> sending = new ArrayList<>();
        Set<UUID> contraptions = new HashSet<>();
        Set<UUID> bodies = new HashSet<>();
        RefreshBudget budget = new RefreshBudget(System.nanoTime() + REFRESH_BUDGET_NANOS);
        for (SubLevelCompat.Body body : SubLevelCompat.bodies(level, area)) {
            // A handle that differs by reference from the stored one for the same body id is
            // unpinned and the new handle pinned.
            if (active) {
                pinnedBodies.add(body.id());
                if (scene.pinned.get(body.id()) != body.handle()) {
                    Object previous = scene.pinned.get(body.id());
                    if (previous != null) SubLevelCompat.pin(level, previous, player.getUUID(), false);
                    SubLevelCompat.pin(level, body.handle(), player.getUUID(), true);
                    scene.pinned.put(body.id(), body.handle());
                }
            }
            bodies.add(body.id());
            // Computed once per body before its sections, so every section of the body shares one
            // settled answer.
            boolean settled = scene.motions.computeIfAbsent(body.id(), ignored -> new Motion())
                    .settled(body.transform(), now);
            for (LevelChunk chunk : body.chunks()) {
                for (int sectionIndex = 0; sectionIndex < chunk.getSectionsCount()
                        && frames.size() < MAX_PARTS; sectionIndex++) {
                    LevelChunkSection section = chunk.getSection(sectionIndex);
                    if (section.hasOnlyAir()) continue;
                    // Section origin is the chunk's minimum X and Z and the section index's Y
                    // times 16.
                    BlockPos origin = new BlockPos(chunk.getPos().getMinBlockX(),
                            level.getSectionYFromSectionIndex(sectionIndex) << 4,
                            chunk.getPos().getMinBlockZ());
                    AABB localBox = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                            origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16);
                    AABB worldBox = SubLevelTransforms.bounds(body.transform(), localBox);
                    // Sections outside the area are neither listed nor kept in seen, so their
                    // parts are pruned below.
                    if (!worldBox.intersects(area)) continue;
                    // Id is body UUID, slash, packed section position; the bearing_part field
                    // below builds the same form.
                    String id = body.id() + "/" + SectionPos.of(origin).asLong();
                    seen.add(id);
                    Part part = scene.parts.computeIfAbsent(id, ignored -> new Part());
                    part.origin = origin;
                    part.worldBounds = worldBox;
                    // Pose drift counts only once the body has settled, so a body in motion is not
                    // recaptured every call; it is recaptured after standing still 20 ticks at a
                    // pose off the captured one.
                    boolean movedSinceCapture = settled && part.capturedPose != null
                            && !part.capturedPose.equals(body.transform(), 1.0E-4);
                    boolean timed = movedSinceCapture || now - part.captured >= refresh
                            || intervalSeconds > 0 && part.dirty && now - part.captured >= coalesce;
                    // The first capture of a part is unconditional; later ones need a timed reason
                    // and room in the budget.
                    if (part.previous == null || timed && budget.allows()) {
                        part.capturedPose = new Matrix4d(body.transform());
                        exchange(part, capture(level, body, origin, hidden), now, player, dimension,
                                miniature, id, sending);
                    }
                    // Runs even without a recapture, so dimension-change resends go out on
                    // schedule.
                    resend(part, now, player, dimension, miniature, id, sending);

                    CompoundTag frame = new CompoundTag();
                    frame.putString("id", id);
                    frame.put("pose", SubLevelTransforms.write(body.at(origin)));
                    frames.add(frame);
                }
            }
            for (ContraptionCapture.Moving moving : ContraptionCapture.find(level, body)) {
                contraptions.add(moving.id());
                // Lane offset from offsetX; the group matrix is body transform times toPlot,
                // shifted half a block.
                int plotX = scene.offsetX(moving);
                String groupId = body.id() + "/c" + moving.id();
                Matrix4d group = new Matrix4d(body.transform())
                        .mul(moving.toPlot())
                        .translate(0.5, 0.5, 0.5);
                for (Long packedSection : moving.sections()) {
                    long section = packedSection;
                    if (frames.size() >= MAX_PARTS) break;
                    // Unpacks the section coordinates and multiplies them by 16 to get the block
                    // origin.
                    BlockPos org = new BlockPos(SectionPos.x(section) << 4,
                            SectionPos.y(section) << 4, SectionPos.z(section) << 4);
                    Matrix4d offset = new Matrix4d(body.transform()).mul(moving.toPlot())
                            .translate(org.getX(), org.getY(), org.getZ());
                    AABB world = SubLevelTransforms.bounds(offset,
                            new AABB(0, 0, 0, 16, 16, 16));
                    if (!world.intersects(area)) continue;
                    String id = body.id() + "/c" + moving.id() + "/" + section;
                    seen.add(id);
                    Part part = scene.parts.computeIfAbsent(id, ignored -> new Part());
                    BlockPos captureOrigin = org.offset(plotX, CONTRAPTION_Y, 0);
                    part.worldBounds = world;
                    // A first capture, a new contraption signature or a moved lane forces
                    // recapture regardless of budget.
                    boolean changed = part.previous == null
                            || part.capturedSignature != moving.signature()
                            || !captureOrigin.equals(part.capturedOrigin);
                    boolean timed = now - part.captured >= refresh
                            || intervalSeconds > 0 && part.dirty && now - part.captured >= coalesce;
                    if (changed || timed && budget.allows()) {
                        exchange(part, ContraptionCapture.capture(level, body, moving, org, captureOrigin),
                                now, player, dimension, miniature, id, sending);
                        // Origin and signature are stored after the capture, so the next call
                        // compares against what was sent.
                        part.capturedOrigin = captureOrigin;
                        part.capturedSignature = moving.signature();
                    }
                    resend(part, now, player, dimension, miniature, id, sending);
                    CompoundTag frame = new CompoundTag();
                    frame.putString("id", id);
                    frame.put("pose", SubLevelTransforms.write(offset));
                    frame.putString("group", groupId);
                    frame.put("group_pose", SubLevelTransforms.write(group));
                    frame.putIntArray("local", new int[] { org.getX(), org.getY(), org.getZ() });
                    if (moving.bearing() != null) {
                        BlockPos bearingPos = moving.bearing().pos();
                        frame.putString("bearing_part", body.id() + "/"
                                + SectionPos.of(bearingPos).asLong());
                        // Low four bits give the bearing's position inside its section, e.g. x =
                        // -3 becomes 13.
                        frame.putIntArray("bearing_pos", new int[] {
                                bearingPos.getX() & 15, bearingPos.getY() & 15,
                                bearingPos.getZ() & 15 });
                        frame.putFloat("bearing_angle", moving.bearing().angle());
                    }
                    frames.add(frame);
                }
            }
        }
        // Lanes of vanished contraptions and motion records of vanished bodies are dropped; pins
        // for bodies not pinned this call are released, so a call with active false releases all
        // of them.
        scene.slots.keySet().retainAll(contraptions);
        scene.motions.keySet().retainAll(bodies);
        scene.pinned.entrySet().removeIf(entry -> {
            if (pinnedBodies.contains(entry.getKey())) return false;
            SubLevelCompat.pin(level, entry.getValue(), player.getUUID(), false);
            return true;
        });
        // Unvisited parts are discarded and start from a fresh capture if they reappear.
        scene.parts.keySet().retainAll(seen);
        // True only when the anchor is a pure translation with exact identity rotation and scale.
        boolean identity = anchor.equals(new Matrix4d().translation(
                anchor.m30(), anchor.m31(), anchor.m32()));
        // While nothing has been sent, an empty list goes out only on every 20th tick for
        // miniatures and translation-only anchors.
        boolean clear = !scene.sent && frames.isEmpty() && now % 20 != 0
                && (miniature || identity);
        // Identical frames and anchor are skipped for under 20 ticks, so an unchanged scene is
        // still repeated about once a second.
        boolean unchanged = frames.equals(scene.lastFrames)
                && anchor.equals(scene.lastAnchor) && now - scene.lastFramesAt < 20;
        if (!clear && !unchanged) {
            frames(player, dimension, miniature, frames, anchor, now, level);
            scene.sent = !frames.isEmpty();
            scene.lastFrames = frames;
            scene.lastAnchor = new Matrix4d(anchor);
            scene.lastFramesAt = now;
        }
        // Queued geometry and light packets go out after the frame packet for this call.
        sending.forEach(Runnable::run);
    }

    /**
     * Outside views also carry fluids sampled by OutsideFluids around the anchor.
     */
    private static void frames(ServerPlayer player, ResourceLocation dimension, boolean miniature,
            ListTag frames, Matrix4d anchor, long tick, ServerLevel level) {
        CompoundTag packet = new CompoundTag();
        packet.put("frames", frames);
        packet.put("anchor", SubLevelTransforms.write(anchor));
        packet.putLong("tick", tick);
        if (!miniature) packet.put("fluids", OutsideFluids.capture(level, anchor));
        PacketDistributor.sendToPlayer(player, new SubLevelPayload(dimension, miniature, packet));
    }

    /**
     * Compares the new capture minus its light array with the last shape: a new or changed shape
     * queues full geometry and schedules resends, a light-only change queues just the light bytes,
     * and no change sends nothing. The capture is always stored.
     */
    private static void exchange(Part part, CompoundTag geometry, long now, ServerPlayer player,
            ResourceLocation dimension, boolean miniature, String id,
            List<Runnable> sending) {
        part.captured = now;
        part.dirty = false;
        CompoundTag shape = geometry.copy();
        shape.remove("light");
        if (part.previous == null || !shape.equals(part.previousShape)) {
            sending.add(() -> geometry(player, dimension, miniature, id, geometry));
            Long changedAt = DIMENSION_CHANGED.get(player.getUUID());
            // Three resends only when the player changed dimension less than RESEND_WINDOW ticks
            // ago, otherwise none.
            part.resends = changedAt != null && now - changedAt < RESEND_WINDOW ? 3 : 0;
            part.resendAt = now + 20;
        } else if (!Arrays.equals(geometry.getByteArray("light"), part.previous.getByteArray("light"))) {
            byte[] light = geometry.getByteArray("light");
            sending.add(() -> light(player, dimension, miniature, id, light));
        }
        part.previous = geometry;
        part.previousShape = shape;
    }

    private static void resend(Part part, long now, ServerPlayer player, ResourceLocation dimension,
            boolean miniature, String id, List<Runnable> sending) {
        // Resends come 20 ticks apart: after a change at tick 100 they fall on the first calls at
        // or after 120, 140 and 160.
        if (part.resends <= 0 || now < part.resendAt) return;
        CompoundTag repeated = part.previous;
        sending.add(() -> geometry(player, dimension, miniature, id, repeated));
        part.resends--;
        part.resendAt = now + 20;
    }

    private static void geometry(ServerPlayer player, ResourceLocation dimension, boolean miniature,
            String id, CompoundTag geometry) {
        CompoundTag packet = new CompoundTag();
        packet.putString("id", id);
        packet.put("geometry", geometry);
        PacketDistributor.sendToPlayer(player, new SubLevelPayload(dimension, miniature, packet));
    }

    private static void light(ServerPlayer player, ResourceLocation dimension, boolean miniature,
            String id, byte[] light) {
        CompoundTag packet = new CompoundTag();
        packet.putString("id", id);
        packet.putByteArray("light", light);
        PacketDistributor.sendToPlayer(player, new SubLevelPayload(dimension, miniature, packet));
    }

    /**
     * Drops only the player's outside scenes; miniature scenes and viewer entries stay.
     */
    public static void forgetOutside(UUID player) { forget(player, true); }


    /**
     * Removes every scene of the player, unpinning its bodies, then takes them out of each
     * miniature and closes miniatures left without viewers.
     */
    public static void forget(UUID player) {
        forget(player, false);
        MINIATURES.entrySet().removeIf(entry -> {
            Miniature miniature = entry.getValue();
            miniature.viewers.remove(player);
            if (!miniature.viewers.isEmpty()) return false;
            miniature.close();
            return true;
        });
    }

    private static void forget(UUID player, boolean outsideOnly) {
        SCENES.entrySet().removeIf(entry -> {
            if (!entry.getKey().player().equals(player)
                    || outsideOnly && entry.getKey().miniature()) return false;
            Scene scene = entry.getValue();
            scene.pinned.values().forEach(handle ->
                    SubLevelCompat.pin(scene.level, handle, player, false));
            return true;
        });
    }

    /**
     * Unpins every body before dropping scenes, releases all miniature tickets, then empties each
     * map.
     */
    public static void clear() {
        SCENES.forEach((key, scene) -> scene.pinned.values()
                .forEach(handle -> SubLevelCompat.pin(scene.level, handle, key.player(), false)));
        SCENES.clear();
        MINIATURES.values().forEach(Miniature::close);
        MINIATURES.clear();
        DISABLED.clear();
        EMPTY.clear();
        DIMENSION_CHANGED.clear();
    }

    private static CompoundTag capture(ServerLevel level, SubLevelCompat.Body body, BlockPos origin, BlockPos hidden) {
        StructureTemplate template = new StructureTemplate();
        // Copies the 16-block cube without entities, leaving out air blocks.
        template.fillFromWorld(level, origin, new net.minecraft.core.Vec3i(16, 16, 16),
                false, net.minecraft.world.level.block.Blocks.AIR);
        CompoundTag tag = template.save(new CompoundTag());
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        if (hidden != null) { // 숨길 위치와 그 바로 위 블록을 빼낸다
            // Positions are relative to origin; a hidden block outside this section gives
            // coordinates outside 0 to 15, so nothing matches.
            BlockPos relative = hidden.subtract(origin);
            blocks.removeIf(value -> {
                ListTag position = ((CompoundTag) value).getList("pos", Tag.TAG_INT);
                return position.size() == 3 && position.getInt(0) == relative.getX()
                        && position.getInt(2) == relative.getZ()
                        && (position.getInt(1) == relative.getY() || position.getInt(1) == relative.getY() + 1);
            });
        }
        // Also capture the section with a one-block border for neighbor geometry.
        StructureTemplate neighbors = new StructureTemplate();
        // Box starts one block below origin on every axis and spans 18, stored under "neighbors"
        // beside the main template.
        neighbors.fillFromWorld(level, origin.offset(-1, -1, -1), new net.minecraft.core.Vec3i(18, 18, 18),
                false, net.minecraft.world.level.block.Blocks.AIR);
        tag.put("neighbors", neighbors.save(new CompoundTag()));
        // One byte per cell for -1 to 16 on each axis, indexed ((x+1)*18+y+1)*18+z+1: cell
        // (-1,-1,-1) is 0 and (16,16,16) is 5831.
        byte[] light = new byte[18 * 18 * 18];
        BlockPos.MutableBlockPos local = new BlockPos.MutableBlockPos();
        org.joml.Vector3d world = new org.joml.Vector3d();
        for (int x = -1; x <= 16; x++)
            for (int y = -1; y <= 16; y++)
                for (int z = -1; z <= 16; z++) {
                    local.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // Takes the block centre in body space and moves it into world space with the
                    // body transform.
                    body.transform().transformPosition(world.set(
                            local.getX() + 0.5, local.getY() + 0.5, local.getZ() + 0.5));
                    // Combine the light at the local position with the light at its world position.
                    BlockPos outside = BlockPos.containing(world.x, world.y, world.z);
                    // Sky light keeps the darker of the two positions, block light the brighter.
                    int sky = Math.min(level.getBrightness(LightLayer.SKY, local),
                            level.getBrightness(LightLayer.SKY, outside));
                    int block = Math.max(level.getBrightness(LightLayer.BLOCK, local),
                            level.getBrightness(LightLayer.BLOCK, outside));
                    // Sky goes in the high nibble and block light in the low, e.g. sky 15 and
                    // block 3 give 0xF3.
                    light[((x + 1) * 18 + y + 1) * 18 + z + 1] = (byte) ((sky << 4) | block);
                }
        tag.putByteArray("light", light);
        // 바이옴은 섹션 중심의 월드 위치 한 지점에서만 읽는다.
        body.transform().transformPosition(world.set(
                origin.getX() + 8, origin.getY() + 8, origin.getZ() + 8));
        // Biome is written only when its holder carries a registry key.
        level.getBiome(BlockPos.containing(world.x, world.y, world.z)).unwrapKey()
                .ifPresent(key -> tag.putString("biome", key.location().toString()));
        tag.putIntArray("origin", new int[] { origin.getX(), origin.getY(), origin.getZ() });
        return tag;
    }

    /**
     * Per player, dimension and miniature flag: parts by id, pinned handles, last frame packet
     * data, body motions and contraption lanes.
     */
    private static final class Scene {
        final Map<String, Part> parts = new HashMap<>();
        /** Bodies pinned for this player, by body id. */
        final Map<UUID, Object> pinned = new HashMap<>();
        ServerLevel level;
        ResourceLocation source;
        boolean sent;
        ListTag lastFrames;
        Matrix4d lastAnchor;
        /**
         * Starting at Long.MIN_VALUE / 2 makes now minus it large without overflowing.
         */
        long lastFramesAt = Long.MIN_VALUE / 2;
        final Map<UUID, Motion> motions = new HashMap<>();
        final Map<UUID, Slot> slots = new HashMap<>();

        /** Reserves an X lane on the contraption plot per contraption, reusing it while it still fits. */
        int offsetX(ContraptionCapture.Moving moving) {
            // Needed X range spans one section before the contraption's first section to two after
            // its last: minX -5 and maxX 20 give -32 to 48, a width of 144 with the gap.
            int requiredStart = Math.floorDiv(moving.minX(), 16) * 16 - 16;
            int requiredEnd = Math.floorDiv(moving.maxX(), 16) * 16 + 32;
            Slot slot = slots.get(moving.id());
            if (slot != null && slot.offset + requiredStart >= slot.start
                    && slot.offset + requiredEnd <= slot.end) return slot.offset;
            // The old lane is dropped before searching, so the contraption may land in its own
            // former space.
            slots.remove(moving.id());
            int width = requiredEnd - requiredStart + CONTRAPTION_GAP;
            int start = 0;
            List<Slot> occupied = new ArrayList<>(slots.values());
            occupied.sort(Comparator.comparingInt(Slot::start));
            // First fit over lanes sorted by start: with lanes 0–144 and 300–400, width 100 is
            // placed at 144.
            for (Slot existing : occupied) {
                if (start + width <= existing.start) break;
                start = Math.max(start, existing.end);
            }
            // Offset maps requiredStart to start + 32, so the needed range plus offset sits inside
            // the lane and passes the reuse test next time.
            Slot created = new Slot(start, start + width, start + 32 - requiredStart);
            slots.put(moving.id(), created);
            return created.offset;
        }
    }

    /** Tracks when a body's pose last changed. */
    private static final class Motion {
        Matrix4d pose;
        long movedAt;

        /**
         * A change beyond 1e-4 restarts the clock; the first call always returns false.
         */
        boolean settled(Matrix4d current, long now) {
            if (pose == null || !pose.equals(current, 1.0E-4)) {
                pose = new Matrix4d(current);
                movedAt = now;
            }
            return now - movedAt >= SETTLED_TICKS;
        }
    }

    /** Limits non-urgent recaptures to about two milliseconds per send; the first one is always allowed. */
    private static final class RefreshBudget {
        final long end;
        boolean used;

        RefreshBudget(long end) { this.end = end; }

        boolean allows() {
            // After the first grant, calls are allowed until the deadline passes.
            if (used && System.nanoTime() >= end) return false;
            used = true;
            return true;
        }
    }

    private record Key(UUID player, ResourceLocation dimension, boolean miniature) {}
    /**
     * Lane bounds on the plot's X axis plus the shift applied to section X.
     */
    private record Slot(int start, int end, int offset) {}

    private static final class Part {
        BlockPos origin;
        AABB worldBounds;
        /**
         * Starts dirty; cleared by each exchange.
         */
        boolean dirty = true;
        long captured = Long.MIN_VALUE / 2;
        /**
         * Last full capture and the same capture without light, used by exchange for change
         * detection and by resend.
         */
        CompoundTag previous;
        CompoundTag previousShape;
        /**
         * Body pose at the last section capture; contraption parts use origin and signature
         * instead.
         */
        Matrix4d capturedPose;
        BlockPos capturedOrigin;
        long capturedSignature;
        long resendAt;
        int resends;
    }

}

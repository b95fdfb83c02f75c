package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.FlightPayload;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Streams world sections to a player while they move, keeping the chunks in reach loaded, and stops once
 * they stand still again at the captured position.
 */
public final class FlightServer {

    private FlightServer() {}

    /** Ticks without significant movement before streaming may stop. */
    private static final int STILL_TICKS = 100;

    /** Region ticket holding the chunks in reach loaded; renewed well before its 600-tick lifetime ends. */
    private static final TicketType<UUID> TICKET = TicketType.create("planariumview_flight", UUID::compareTo, 600);

    /**
     * Per-player streaming state. It is replaced whenever the pocket or the source dimension
     * changes, so every field describes one pairing only.
     */
    private static final class State {
        ServerLevel level;
        UUID owner;
        ResourceKey<Level> pocket;
        ResourceKey<Level> source;
        BlockPos stillAt;
        /**
         * Halved so that now - movedAt cannot overflow, while still counting as far beyond
         * STILL_TICKS before any movement is seen.
         */
        long movedAt = Long.MIN_VALUE / 2;
        boolean active;
        boolean readySent;
        /**
         * Keys of sections already reported to the client, including the ones reported as empty.
         */
        final LongOpenHashSet sent = new LongOpenHashSet();
        /** Sections already sent whose blocks have changed since — re-captured and re-sent. */
        final LongOpenHashSet dirty = new LongOpenHashSet();
        /** Chunks force-loaded around the player, unloaded again when flight ends or they move. */
        final LongOpenHashSet tickets = new LongOpenHashSet();
        ChunkPos ticketCenter;
        /**
         * -1 never matches a real radius, so the first keepLoaded call always builds the ticket
         * set.
         */
        int ticketRadius = -1;
        long renewTicketsAt;
        /** Where the client's streamed window is centred, to resend its bounds after the player moves. */
        BlockPos viewCenter;
        int viewRadius = -1;
    }

    /**
     * One entry per player UUID, removed only by forget or clearAll.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    static boolean active(UUID id) {
        State s = STATES.get(id);
        return s != null && s.active;
    }

    /** Streaming mode, but the player has not moved for at least {@link #STILL_TICKS}. */
    static boolean wantsNear(UUID id, long now) {
        State s = STATES.get(id);
        return s != null && s.active && now - s.movedAt >= STILL_TICKS;
    }

    /** Drop everything kept for a player, releasing their chunk tickets. */
    static void forget(UUID id) {
        State s = STATES.remove(id);
        if (s != null) release(s);
    }

    static void clearAll() {
        for (State s : STATES.values()) {
            release(s);
        }
        STATES.clear();
    }

    /**
     * Per-tick update for one player: turns streaming on when they move, off when they stay still at the
     * captured position, and streams sections around them in between.
     */
    static void tick(ServerPlayer player, ServerLevel source, ResourceKey<Level> pocket, BlockPos live,
                     BlockPos captured, int streamRadius, boolean hasFull) {
        // Modded clients only: others have no channel for these payloads.
        if (!player.connection.hasChannel(FlightPayload.TYPE)) return;
        UUID id = player.getUUID();
        State s = STATES.get(id);
        // The old state's tickets belong to its own level, so they are released before the state
        // is replaced.
        if (s == null || !pocket.equals(s.pocket) || !source.dimension().equals(s.source)) {
            if (s != null) release(s);
            s = new State();
            s.level = source;
            s.owner = id;
            s.pocket = pocket;
            s.source = source.dimension();
            STATES.put(id, s);
        }

        long now = player.server.getTickCount();

        if (s.stillAt == null) {
            // First tick for this state: only start counting motion from here.
            s.stillAt = live;
            return;
        }

        // The anchor moves only on a step of more than about 1.41 blocks. A one-block diagonal in
        // x and z gives 2.0 and does not count, but slow drift adds up against the fixed anchor.
        if (s.stillAt.distSqr(live) > 2.0) {
            s.stillAt = live;
            s.movedAt = now;
            // Movement turns streaming on.
            if (!s.active && hasFull) {
                s.active = true;
                s.readySent = false;
                // Clearing sent makes the client receive every section again for this activation.
                s.sent.clear();
                s.dirty.clear();
                s.viewCenter = null;
                PacketDistributor.sendToPlayer(player,
                        FlightPayload.signal(pocket.location(), FlightPayload.START));
            }
        }

        if (!s.active) return;

        // Still long enough at the captured position: streaming ends and the chunk tickets are released.
        if (now - s.movedAt >= STILL_TICKS && captured.equals(live) && hasFull) {
            s.active = false;
            s.sent.clear();
            s.dirty.clear();
            release(s);
            PacketDistributor.sendToPlayer(player, FlightPayload.signal(pocket.location(), FlightPayload.STOP));
            return;
        }

        // Cover at least the configured far ring.
        stream(player, source, pocket, s, live, Math.max(streamRadius, Config.FAR_RADIUS.get()));
    }

    private static void stream(ServerPlayer player, ServerLevel level, ResourceKey<Level> pocket,
                               State s, BlockPos center, int radius) {
        // Capture reaches 24 blocks past the stream radius, and eviction reaches 16 blocks
        // further, so small back-and-forth moves do not resend sections. For example, radius 64
        // gives view 88 and keep 104.
        int view = radius + 8 + 16;
        int keep = view + 16;
        // view + 16 equals keep, so tickets cover exactly the area whose sections stay sent.
        keepLoaded(s, center, view + 16, player.server.getTickCount());
        // Tell the client which window the streamed sections belong to whenever it changes.
        if (!center.equals(s.viewCenter) || s.viewRadius != radius) {
            PacketDistributor.sendToPlayer(player, FlightPayload.view(pocket.location(), center,
                    radius, level.getMinSection(), level.getMaxSection() - 1));
            s.viewCenter = center;
            s.viewRadius = radius;
        }

        // Forget what fell out of reach so a later return re-sends it.
        LongArrayList evicted = new LongArrayList();
        // Eviction runs before the capture pass, so a section that leaves and re-enters reach is
        // captured again.
        for (LongIterator it = s.sent.iterator(); it.hasNext(); ) {
            long k = it.nextLong();
            if (!near(k, center, keep)) {
                it.remove();
                s.dirty.remove(k);
                evicted.add(k);
            }
        }
        if (!evicted.isEmpty()) {
            PacketDistributor.sendToPlayer(player, FlightPayload.drop(pocket.location(), evicted.toLongArray()));
        }

        // Sections that still need a (re)capture, measured against the live player position.
        LongArrayList wanted = new LongArrayList();
        // The >> 4 shift floors negative coordinates, so -1 maps to section -1. Y is clamped to
        // the level's sections, and getMaxSection is exclusive.
        int minSy = Math.max(level.getMinSection(), (center.getY() - view) >> 4);
        int maxSy = Math.min(level.getMaxSection() - 1, (center.getY() + view) >> 4);
        for (int sx = (center.getX() - view) >> 4; sx <= (center.getX() + view) >> 4; sx++) {
            for (int sz = (center.getZ() - view) >> 4; sz <= (center.getZ() + view) >> 4; sz++) {
                for (int sy = minSy; sy <= maxSy; sy++) {
                    long key = SectionPos.asLong(sx, sy, sz);
                    if (near(key, center, view) && (!s.sent.contains(key) || s.dirty.contains(key))) {
                        wanted.add(key);
                    }
                }
            }
        }
        // Nearest first, so the capture budget is spent closest to the player. Sections left over
        // are picked up on later ticks.
        wanted.sort((a, b) -> Long.compare(distance(a, center), distance(b, center)));

        int done = 0;
        LongArrayList empty = new LongArrayList();
        for (int i = 0; i < wanted.size(); i++) {
            long key = wanted.getLong(i);
            // Stopping here leaves done below wanted.size(), which holds back the ready signal.
            if (!CaptureBudget.available()) break;
            long begin = System.nanoTime();
            int sx = SectionPos.x(key);
            int sy = SectionPos.y(key);
            int sz = SectionPos.z(key);

            LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
            // Skipped sections are not counted as done, so the ready signal waits until their
            // chunk is lit.
            if (chunk == null || !chunk.isLightCorrect()) continue;

            // An air-only section needs no neighbours, so it is settled before the neighbour
            // check.
            if (chunk.getSection(level.getSectionIndexFromSectionY(sy)).hasOnlyAir()) {
                // Nothing to capture: reported as empty and counted as done.
                s.dirty.remove(key);
                s.sent.add(key);
                empty.add(key);
                done++;
                CaptureBudget.spend(System.nanoTime() - begin);
                continue;
            }
            // Only capture once the surrounding chunks are loaded with correct light.
            if (!neighborsReady(level, sx, sz)) continue;

            int ox = sx << 4;
            int oy = sy << 4;
            int oz = sz << 4;
            VisibleCapture cap = new VisibleCapture(ox - 1, oy - 1, oz - 1, ox - 8, oz - 8, 8).withNeighbors();
            // Every block of the section is kept.
            cap.capture(level, chunk, ox, ox + 15, oy, oy + 15, oz, oz + 15, (x, y, z) -> true);
            // Biomes from the surrounding chunks as well, up to 8 blocks beyond the section edges.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    LevelChunk c = level.getChunkSource().getChunkNow(sx + dx, sz + dz);
                    if (c == null) continue;
                    // Each section's biome area spans 8 + 16 + 8 = 32 blocks, from ox - 8 to ox +
                    // 23.
                    cap.captureBiomes(level, c, ox - 8, ox + 23, oy, oy + 15, oz - 8, oz + 23);
                }
            }
            CaptureBudget.spend(System.nanoTime() - begin);

            s.dirty.remove(key);
            s.sent.add(key);
            done++;
            // A capture that kept no blocks is reported with the empty batch instead of as a
            // section.
            if (!cap.blocks.isEmpty()) {
                FarRingPayload.Data data = cap.result();
                PacketDistributor.sendToPlayer(player, FlightPayload.section(pocket.location(), key, data));
            } else {
                empty.add(key);
            }
        }

        if (!empty.isEmpty()) {
            PacketDistributor.sendToPlayer(player, FlightPayload.empty(pocket.location(), empty.toLongArray()));
        }
        // Sent at most once per activation, on the first tick that settles every wanted section. A
        // tick with nothing wanted also qualifies, since 0 == 0.
        if (!s.readySent && done == wanted.size()) {
            s.readySent = true;
            PacketDistributor.sendToPlayer(player, FlightPayload.signal(pocket.location(), FlightPayload.READY));
        }
    }

    /** Holds region tickets on the chunks within {@code radius}, renewing all of them every 100 ticks. */
    private static void keepLoaded(State s, BlockPos center, int radius, long now) {
        ChunkPos at = new ChunkPos(center);
        boolean renew = now >= s.renewTicketsAt;
        if (at.equals(s.ticketCenter) && radius == s.ticketRadius && !renew) return;

        LongOpenHashSet want = new LongOpenHashSet();
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                long key = ChunkPos.asLong(cx, cz);
                want.add(key);
                if (!s.tickets.contains(key) || renew) {
                    // Renewal re-adds every ticket within the 600-tick lifetime, so chunks in
                    // reach never expire while streaming.
                    s.level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(key), 0, s.owner);
                }
            }
        }
        // Tickets outside the new square are removed before the set is replaced. Otherwise they
        // would be held until they expire.
        for (LongIterator it = s.tickets.iterator(); it.hasNext(); ) {
            long key = it.next();
            if (!want.contains(key)) {
                s.level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(key), 0, s.owner);
            }
        }
        s.tickets.clear();
        s.tickets.addAll(want);
        s.ticketCenter = at;
        s.ticketRadius = radius;
        if (renew) s.renewTicketsAt = now + 100L;
    }

    private static void release(State s) {
        for (LongIterator it = s.tickets.iterator(); it.hasNext(); ) {
            long key = it.next();
            s.level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(key), 0, s.owner);
        }
        s.tickets.clear();
        s.ticketCenter = null;
    }

    /** Whether the chunk and its eight neighbours are loaded with correct light. */
    private static boolean neighborsReady(ServerLevel level, int sx, int sz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                LevelChunk c = level.getChunkSource().getChunkNow(sx + dx, sz + dz);
                if (c == null || !c.isLightCorrect()) return false;
            }
        }
        return true;
    }

    /**
     * Compares the section's centre block (origin + 8) per axis, so the area is a cube. For
     * example, section x 2 has centre 40, which is within radius 60 of x 100.
     */
    private static boolean near(long section, BlockPos center, int radius) {
        return Math.abs((SectionPos.x(section) << 4) + 8 - center.getX()) <= radius
                && Math.abs((SectionPos.y(section) << 4) + 8 - center.getY()) <= radius
                && Math.abs((SectionPos.z(section) << 4) + 8 - center.getZ()) <= radius;
    }

    /**
     * Squared distance in long, so the sums of squares cannot overflow int.
     */
    private static long distance(long section, BlockPos center) {
        long dx = (SectionPos.x(section) << 4) + 8 - center.getX();
        long dy = (SectionPos.y(section) << 4) + 8 - center.getY();
        long dz = (SectionPos.z(section) << 4) + 8 - center.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** A block in the live world changed: sections already sent around it must be sent again. */
    static void blockChanged(ResourceKey<Level> source, BlockPos pos) {
        // Only sections the client already holds are marked. Unsent ones will be captured fresh
        // anyway.
        if (STATES.isEmpty()) return;
        for (State s : STATES.values()) {
            if (!s.active || !source.equals(s.source)) continue;
            // Neighbouring sections too, when the block lies on a section edge.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // The ±1 offsets catch blocks on section edges. A block at x 15 also marks
                        // section 1, because (15 + 1) >> 4 = 1.
                        long key = SectionPos.asLong((pos.getX() + dx) >> 4, (pos.getY() + dy) >> 4, (pos.getZ() + dz) >> 4);
                        if (s.sent.contains(key)) s.dirty.add(key);
                    }
                }
            }
        }
    }

}

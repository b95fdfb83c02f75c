package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.common.block.Planarium;
import com.fenrimex.planariumview.DetailShape;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.jar.JarWalls;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Client-side handling of the neighboring Planariums: the pockets received from the
 * server are filled into worlds and built into vertex buffers through {@link FarRing},
 * then drawn relative to the central jar, each translated by its offset.
 */
public final class NeighborPockets {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Build budget per frame. */
    private static final long BUDGET_NANOS = 2_000_000;

    private static final BlockPos ORIGIN = NeighborPocketsPayload.ORIGIN;

    /** One peer: its filled world and its built sections. */
    private static final class Pocket {
        /**
         * Offset from the central jar, which is the zero offset; it is scaled by 32.160805 in
         * block units both here and in drawLayer.
         */
        final BlockPos offset;
        final FarRing.FarWorld world;
        /**
         * Block positions per section, keyed by section coordinates packed with BlockPos.asLong;
         * kept for the peer's lifetime so that a light change can queue every section again.
         */
        final Map<Long, List<BlockPos>> pendingBlocks;
        /**
         * Sections still to be built; sections already built keep being drawn until their rebuild
         * replaces them.
         */
        final ArrayDeque<Long> pending = new ArrayDeque<>();
        /**
         * Built buffers by section and layer; every replaced or cleared map has its buffers
         * closed.
         */
        final Map<Long, Map<RenderType, VertexBuffer>> sections = new HashMap<>();
        /** Whether the outside light was read at least once. */
        boolean outsideRead;
        /**
         * System.nanoTime of the last successful reading, used for the one-second re-read.
         */
        long outsideCheckedAt;

        Pocket(BlockPos offset, FarRing.FarWorld world, Map<Long, List<BlockPos>> pendingBlocks) {
            this.offset = offset;
            this.world = world;
            this.pendingBlocks = pendingBlocks;
            this.pending.addAll(pendingBlocks.keySet());
        }

        /** Position of the peer's origin, for camera distances. */
        double baseX() { return offset.getX() * 32.160804748535156 + ORIGIN.getX(); }
        double baseY() { return offset.getY() * 32.160804748535156 + ORIGIN.getY(); }
        double baseZ() { return offset.getZ() * 32.160804748535156 + ORIGIN.getZ(); }
    }

    /**
     * Kept in payload order; only the first shown() are built and drawn, and the rest are held in
     * case the configured count grows.
     */
    private static final List<Pocket> pockets = new ArrayList<>();

    /** Pocket dimension of the last received payload, {@code null} when there is none. */
    private static ResourceLocation pocket;

    private NeighborPockets() {
    }

    public static void receive(NeighborPocketsPayload payload) {
        // Buffers from the previous payload are closed before the new one is read.
        clear();
        if (!payload.entries().isEmpty() && Minecraft.getInstance().level != null) {
            // A single unreadable peer drops them all and leaves pocket null, so nothing is
            // displayed until the next payload.
            try {
                for (NeighborPocketsPayload.Entry entry : payload.entries()) {
                    Map<Long, List<BlockPos>> pendingBlocks = new HashMap<>();
                    FarRing.FarWorld world = FarRing.fill(
                            new FarRing.FarWorld(ORIGIN, 34, 0),
                            entry.data(),
                            pos -> pendingBlocks
                                    .computeIfAbsent(BlockPos.asLong(
                                            pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4),
                                            k -> new ArrayList<>())
                                    .add(pos));
                    pockets.add(new Pocket(entry.offset(), world, pendingBlocks));
                }
                pocket = payload.pocketDim();
                LOGGER.debug("[Planarium Panorama] Planariums voisins recus : {}", pockets.size());
            } catch (RuntimeException e) {
                LOGGER.warn("[Planarium Panorama] Planariums voisins illisibles", e);
                clear();
            }
            // The dimension is reported even when reading failed.
            ClientView.neighborPocketsChanged(payload.pocketDim());
            return;
        }
        // Empty payload or no level: the dimension is still reported.
        ClientView.neighborPocketsChanged(payload.pocketDim());
    }

    /**
     * Wraps the model of a displayed peer's Planarium so that it drops the glass
     * sides shared with the center or another displayed peer.
     */
    static BakedModel model(BakedModel original, BlockState state, BlockPos pos) {
        if (!(state.getBlock() instanceof Planarium) || !visible()) {
            return original;
        }
        Pocket entry = displayed(pos);
        if (entry == null) {
            return original;
        }
        int shared = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(dir);
            // The zero offset is the central jar, so a side facing it is always shared.
            if (neighbor.equals(BlockPos.ZERO) || displayed(neighbor) != null) {
                shared |= 1 << dir.ordinal();
            }
        }
        // A neighbor which renders solid in the displayed scenery covers that side as well.
        int blocked = 0;
        LitRenderingWorld scenery = ClientView.sceneryWorld();
        if (scenery != null) {
            // Offsets map into the scenery world shifted by the near radius on every axis;
            // readOutside uses the same mapping.
            int radius = ClientView.nearRadius();
            BlockPos center = pos.offset(radius, radius, radius);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = center.relative(dir);
                if (scenery.getBlockState(neighbor).isSolidRender(scenery, neighbor)) {
                    blocked |= 1 << dir.ordinal();
                }
            }
        }
        return new NeighborPlanariumModel(original, entry.world, shared, blocked);
    }

    /** Returns the shown peer at this offset, when it is in view. */
    private static Pocket displayed(BlockPos offset) {
        // Linear scan over the shown peers; called for the peer itself and for each of its four
        // horizontal neighbors.
        for (int i = 0, shown = shown(); i < shown; i++) {
            Pocket entry = pockets.get(i);
            if (entry.offset.equals(offset) && inView(offset)) {
                return entry;
            }
        }
        return null;
    }

    /** Releases the buffers and forgets the peers. */
    public static void clear() {
        pockets.forEach(entry -> entry.sections.values()
                .forEach(buffers -> buffers.values().forEach(VertexBuffer::close)));
        pockets.clear();
        pocket = null;
    }

    private static boolean visible() {
        if (pocket == null || !Config.enabled()) {
            return false;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // The payload's dimension must match both the client level and ClientView's current
        // dimension.
        return level != null && pocket.equals(level.dimension().location()) && pocket.equals(ClientView.currentDimension());
    }

    private static int shown() {
        return Math.min(Config.neighborPlanariums(), pockets.size());
    }

    /** Whether the peer lies within the view drawn around the central jar. */
    private static boolean inView(BlockPos offset) {
        return Math.abs(offset.getY()) <= ClientView.nearRadius()
                && DetailShape.horizontal(offset.getX(), offset.getZ(), ClientView.viewRadius());
    }

    /**
     * Builds within the budget the pending sections of each shown peer, and re-reads
     * their outside light every second; a change of light queues all sections again.
     */
    static void buildPending(Vec3 camera) {
        if (!visible()) {
            return;
        }
        // One start time for all peers: the budget covers the whole frame, not each peer.
        long start = System.nanoTime();
        for (int i = 0, shown = shown(); i < shown; i++) {
            Pocket entry = pockets.get(i);
            // Camera relative to the peer's offset.
            Vec3 local = camera.subtract(
                    entry.offset.getX() * 32.160804748535156,
                    entry.offset.getY() * 32.160804748535156,
                    entry.offset.getZ() * 32.160804748535156);
            // A peer without a first reading is skipped, but the next peers are still processed.
            if (!entry.outsideRead) {
                // Sections wait for the first reading of the outside light.
                if (!readOutside(entry, start)) {
                    continue;
                }
            } else if (start - entry.outsideCheckedAt >= 1_000_000_000L) {
                // If the light changed, the peer's sections are built again.
                int skyCap = entry.world.skyCap;
                byte[] outsideBlock = entry.world.outsideBlock;
                // If a later reading fails, outsideCheckedAt is left as is and the reading is
                // retried every frame. Arrays.equals treats two null tables as equal.
                if (readOutside(entry, start) && (entry.world.skyCap != skyCap
                        || !Arrays.equals(entry.world.outsideBlock, outsideBlock))) {
                    // Cleared first so that a rebuild never queues a section twice.
                    entry.pending.clear();
                    entry.pending.addAll(entry.pendingBlocks.keySet());
                }
            }
            while (!entry.pending.isEmpty()) {
                // The budget is checked before each section, so a section that starts in time may
                // still run past it; returning leaves later peers for the next frame.
                if (System.nanoTime() - start >= BUDGET_NANOS) {
                    return;
                }
                // A section is dequeued before it is built, so one that throws is not retried
                // until the next light change, and its older buffers stay in use.
                Long key = entry.pending.poll();
                List<BlockPos> blocks = entry.pendingBlocks.get(key);
                if (blocks == null) {
                    continue; // no blocks for this section
                }
                try {
                    // The camera passed here is relative to this peer's offset.
                    Map<RenderType, VertexBuffer> built = FarRing.buildPocket(
                            entry.world, blocks, -ORIGIN.getX(), -ORIGIN.getY(), -ORIGIN.getZ(), local);
                    // The previous buffers are closed only after the new ones are in place.
                    Map<RenderType, VertexBuffer> previous = entry.sections.put(key, built);
                    if (previous != null) {
                        previous.values().forEach(VertexBuffer::close);
                    }
                } catch (RuntimeException e) {
                    // A failing section is skipped.
                    LOGGER.debug("[Planarium Panorama] Section d'un Planarium voisin ignoree", e);
                }
            }
        }
    }

    /**
     * Reads the sky and block light around the peer's position in the scenery;
     * false while there is no scenery.
     */
    private static boolean readOutside(Pocket entry, long now) {
        LitRenderingWorld scenery = ClientView.sceneryWorld();
        if (scenery == null) {
            return false;
        }
        int radius = ClientView.nearRadius();
        BlockPos id = entry.offset.offset(radius, radius, radius);
        int sky = 0;
        // The sky cap is the brightest sky light among the six blocks adjacent to the peer's
        // scenery position.
        for (Direction dir : Direction.values()) {
            sky = Math.max(sky, scenery.getBrightness(LightLayer.SKY, id.relative(dir)));
        }
        entry.world.skyCap = sky;
        BlockPos[] positions = JarWalls.samplePositions(id);
        int[] faces = new int[positions.length];
        int center = scenery.getBrightness(LightLayer.BLOCK, id);
        boolean lit = center > 0;
        for (int i = 0; i < positions.length; i++) {
            faces[i] = scenery.getBrightness(LightLayer.BLOCK, positions[i]);
            lit |= faces[i] > 0;
        }
        // A null table means no block light anywhere around: the center and every sample position
        // are at 0.
        entry.world.outsideBlock = lit ? JarLight.computeTable(faces, center) : null;
        entry.outsideRead = true;
        entry.outsideCheckedAt = now;
        return true;
    }

    /** Draws the peers for the given layer, relative to the central jar's pose. */
    static void drawLayer(RenderType type, Matrix4f jarPose, Matrix4f projection, Vec3 camera) {
        if (!visible()) {
            return;
        }
        int shown = shown();
        // Translucent sections are collected and drawn afterwards; every other layer draws each
        // buffer at once.
        boolean translucent = type == RenderType.translucent();
        /*
         * The back-to-front order is global (all the sections of all the peers
         * together), so that peers drawn across one another blend correctly.
         */
        List<Translucent> sorted = translucent ? new ArrayList<>() : null;
        try {
            for (int i = 0; i < shown; i++) {
                Pocket entry = pockets.get(i);
                if (entry.sections.isEmpty() || !inView(entry.offset)) {
                    continue;
                }
                // The peer is drawn at its offset from the central jar.
                Matrix4f model = new Matrix4f(jarPose)
                        .translate(entry.offset.getX() * ClientView.GIANT,
                                entry.offset.getY() * ClientView.GIANT,
                                entry.offset.getZ() * ClientView.GIANT);
                for (var section : entry.sections.entrySet()) {
                    VertexBuffer b = section.getValue().get(type);
                    // Skip missing buffers and buffers without uploaded data.
                    if (b == null || b.getFormat() == null) {
                        continue;
                    }
                    if (translucent) {
                        // Keys hold section coordinates: shifting by 4 gives the section's lowest
                        // block and adding 8 reaches its center, so section 1 spans 16..31 with
                        // its center at 24.
                        long key = section.getKey();
                        // Distance from the center of the section.
                        double dx = entry.baseX() + (BlockPos.getX(key) << 4) + 8 - camera.x;
                        double dy = entry.baseY() + (BlockPos.getY(key) << 4) + 8 - camera.y;
                        double dz = entry.baseZ() + (BlockPos.getZ(key) << 4) + 8 - camera.z;
                        sorted.add(new Translucent(b, model, dx * dx + dy * dy + dz * dz));
                    } else {
                        b.bind();
                        b.drawWithShader(model, projection, RenderSystem.getShader());
                    }
                }
            }
            if (translucent) {
                // Farthest first, so nearer translucent surfaces blend over farther ones.
                sorted.sort(Comparator.comparingDouble(Translucent::distance).reversed());
                for (Translucent s : sorted) {
                    s.buffer().bind();
                    s.buffer().drawWithShader(s.model(), projection, RenderSystem.getShader());
                }
            }
        } finally {
            // Unbinding in finally leaves no buffer bound even if a draw throws.
            VertexBuffer.unbind();
        }
    }

    /**
     * One translucent section to draw: its buffer, its peer's model matrix and its squared
     * distance to the camera.
     */
    private record Translucent(VertexBuffer buffer, Matrix4f model, double distance) {
    }
}

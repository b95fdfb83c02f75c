package com.fenrimex.planariumview.client.sound;

import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Ambient waterfall loops for the scenery world. Each loop plays from a position on the ray
 * toward the waterfall's direction (see {@link OutsideSoundClient#playbackPosition}), with a
 * "dsurround" waterfall sound chosen by the height of the falling column above it.
 *
 * <p>Loops don't attenuate with distance, so only the loudest {@value #MAX_SOUNDS} play and
 * volume fades to silence at {@value #RANGE} blocks; an incremental scanner with per-tick work
 * caps finds waterfalls and re-checks changed blocks.
 */
public final class SceneryWaterfalls {
    // Scan radius around the world centre, in blocks.
    private static final double RANGE = 22.0;
    /**
     * All range checks compare squared distances, and the boundary is exclusive everywhere.
     */
    private static final double RANGE_SQR = RANGE * RANGE;
    /** Audible-loop cap — loop attenuation ignores distance, so only the loudest play. */
    private static final int MAX_SOUNDS = 8;
    /** Cap on the falling blocks counted above a landing site. */
    private static final int MAX_STRENGTH = 10;
    private static final RandomSource RANDOM = RandomSource.create();

    /** Waterfall sound event paths, indexed by strength. */
    private static final String[] TIERS = {
            "waterfall.0", "waterfall.1", "waterfall.2", "waterfall.3", "waterfall.3",
            "waterfall.4", "waterfall.4", "waterfall.5", "waterfall.5", "waterfall.5",
            "waterfall.5"
    };

    /** Per-tick work caps for the incremental scanner. */
    private static final long WORK_BUDGET_NANOS = 1_000_000L;
    private static final int MAX_SCAN_STEPS_PER_TICK = 2048;
    private static final int MAX_DIRTY_STEPS_PER_TICK = 512;

    private record Offset(int x, int y, int z, double distance) {
    }

    /**
     * The offsets are built once in x, z, y loop order. scanCursor indexes into this list across
     * ticks.
     */
    private static final List<Offset> SCAN_OFFSETS = buildScanOffsets();

    /**
     * Keys are BlockPos.asLong values of landing sites in world coordinates.
     */
    private static final Map<Long, Loop> PLAYING = new HashMap<>();
    private static final Map<Long, Waterfall> FOUND = new HashMap<>();
    private static final ArrayDeque<Long> DIRTY_QUEUE =
            new ArrayDeque<>();
    /**
     * This mirrors DIRTY_QUEUE so a position is queued at most once. Both must be changed
     * together.
     */
    private static final Set<Long> DIRTY_SET = new HashSet<>();
    private static LitRenderingWorld activeWorld;
    private static int activeRadius;
    private static int scanCursor;
    private static boolean scanInProgress;
    private static boolean reconcilePending;

    private SceneryWaterfalls() {
    }

    /** One detected waterfall landing site — position relative to the world centre. */
    private record Waterfall(long key, double dx, double dy, double dz, int strength,
                             double distance) {
        /** Audibility ranking — heavier flows come in louder the nearer they are. */
        double weight() {
            // For example, strength 3 at distance 5 gives 25 / 25 = 1.0, and strength 8 at
            // distance 10 gives 100 / 100 = 1.0. The max(1, …) keeps distances under 1 from
            // dividing by near zero.
            double loudness = strength + 2;
            return loudness * loudness / Math.max(1.0, distance * distance);
        }
    }

    public static void tick(LitRenderingWorld world, int radius) {
        if (world == null) {
            stopAll();
            return;
        }
        // Loops are cut at once only when the radius changes on an existing world. Otherwise old
        // loops keep playing until the next reconcile replaces them.
        if (world != activeWorld || radius != activeRadius) {
            beginScan(world, radius, activeWorld != null && radius != activeRadius);
        }
        if (scanInProgress) {
            processScan();
        }
        // Dirty checks and the reconcile wait for the full scan. This keeps playing loops from
        // reflecting a half-filled FOUND map.
        if (!scanInProgress) {
            processDirtyCandidates();
            // The reconcile also waits until the queue drains, so it runs once per settled batch,
            // not once per tick.
            if (reconcilePending && DIRTY_QUEUE.isEmpty()) {
                reconcilePending = false;
                reconcilePlayingSounds();
            }
        }
    }

    /** Feeds a sparse set of possible waterfall sites into the bounded incremental scanner. */
    public static void blocksChanged(
            LitRenderingWorld world, int radius, Iterable<BlockPos> changedBlocks) {
        // Changes for another world or radius are ignored, since a pending beginScan rescans
        // everything anyway.
        if (world == null || world != activeWorld
                || radius != activeRadius || changedBlocks == null) {
            return;
        }
        boolean queued = false;
        for (BlockPos changed : changedBlocks) {
            if (changed == null) continue;
            queued |= enqueueCandidate(changed);             // cleared existing column
            queued |= enqueueCandidate(changed.below());     // fall point lost support
            queued |= enqueueCandidate(changed.above());     // fluid above may now fall here
            for (Direction side : Direction.Plane.HORIZONTAL) {
                queued |= enqueueCandidate(changed.relative(side)); // source may start or stop flowing in
            }
            // Strength walks upward through continuous falling fluid, so a block change can
            // make or break every landing site up to MAX_STRENGTH blocks below it. Queue only that
            // vertical candidate band instead of rebuilding the whole radius scan.
            for (int depth = 1; depth <= MAX_STRENGTH; depth++) {
                queued |= enqueueCandidate(changed.below(depth));
            }
        }
        // Using |= means a batch that queued nothing never clears an earlier pending reconcile.
        reconcilePending |= queued;
    }

    public static void stopAll() {
        stopPlayingSounds();
        FOUND.clear(); DIRTY_QUEUE.clear(); DIRTY_SET.clear();
        activeWorld = null; activeRadius = 0; scanCursor = 0;
        scanInProgress = false; reconcilePending = false;
    }

    private static void beginScan(LitRenderingWorld world, int radius, boolean changed) {
        // FOUND is rebuilt from scratch, and reconcilePending makes the new set replace whatever
        // is playing.
        if (changed) stopPlayingSounds();
        activeWorld = world;
        activeRadius = radius;
        scanCursor = 0;
        scanInProgress = true;
        reconcilePending = true;
        FOUND.clear();
        DIRTY_QUEUE.clear();
        DIRTY_SET.clear();
    }

    private static void processScan() {
        long start = System.nanoTime();
        var pos = new BlockPos.MutableBlockPos();
        // The processed == 0 term guarantees at least one step per tick, so the scan always
        // advances even when a tick starts over budget.
        for (int processed = 0; scanCursor < SCAN_OFFSETS.size()
                && processed < MAX_SCAN_STEPS_PER_TICK
                && (processed == 0 || System.nanoTime() - start < WORK_BUDGET_NANOS); processed++) {
            Offset offset = SCAN_OFFSETS.get(scanCursor++);
            // The world centre sits at (radius, radius, radius), and offsets are relative to it.
            int x = activeRadius + offset.x();
            int y = activeRadius + offset.y();
            int z = activeRadius + offset.z();
            pos.set(x, y, z);
            Waterfall found = findAt(activeWorld, activeRadius, pos, offset.distance());
            if (found != null) FOUND.put(found.key(), found);
        }
        scanInProgress = scanCursor < SCAN_OFFSETS.size();
    }

    /** Re-evaluates the queued candidate positions, nothing else. */
    private static void processDirtyCandidates() {
        long start = System.nanoTime();
        for (int processed = 0; !DIRTY_QUEUE.isEmpty()
                && processed < MAX_DIRTY_STEPS_PER_TICK
                && (processed == 0 || System.nanoTime() - start < WORK_BUDGET_NANOS); processed++) {
            long encoded = DIRTY_QUEUE.removeFirst();
            // The position leaves the set on dequeue, so a later change can queue it again.
            DIRTY_SET.remove(encoded);
            BlockPos pos = BlockPos.of(encoded);
            double dx = pos.getX() - activeRadius;
            double dy = pos.getY() - activeRadius;
            double dz = pos.getZ() - activeRadius;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            // Enqueueing already rejects these, but any entry at or past the boundary is still
            // removed from FOUND.
            if (distanceSquared >= RANGE_SQR) { FOUND.remove(encoded); continue; }
            Waterfall found = findAt(
                    activeWorld, activeRadius, pos, Math.sqrt(distanceSquared));
            // Re-evaluation can both add and remove a site, which covers waterfalls that start and
            // ones that stop.
            if (found == null) FOUND.remove(encoded); else FOUND.put(encoded, found);
        }
    }

    private static boolean enqueueCandidate(BlockPos pos) {
        double dx = pos.getX() - activeRadius, dy = pos.getY() - activeRadius,
                dz = pos.getZ() - activeRadius;
        if (dx * dx + dy * dy + dz * dz >= RANGE_SQR) return false;
        long encoded = pos.asLong();
        // A duplicate returns false, so it does not count as new work for reconcilePending.
        if (!DIRTY_SET.add(encoded)) return false;
        DIRTY_QUEUE.addLast(encoded);
        return true;
    }

    /** Keeps the {@value #MAX_SOUNDS} highest-weighted found waterfalls playing. */
    private static void reconcilePlayingSounds() {
        // This is a min-heap on weight, with the head being the quietest kept site. A site
        // replaces it only when strictly louder, so on ties the one seen first in map order stays.
        var loudest = new PriorityQueue<Waterfall>(Comparator.comparingDouble(Waterfall::weight));
        for (Waterfall wf : FOUND.values()) {
            if (loudest.size() < MAX_SOUNDS) {
                loudest.add(wf);
            } else if (wf.weight() > loudest.peek().weight()) {
                loudest.poll();
                loudest.add(wf);
            }
        }
        var desired = new HashMap<Long, Waterfall>();
        for (Waterfall wf : loudest) desired.put(wf.key(), wf);

        PLAYING.entrySet().removeIf(entry -> {
            Waterfall wanted = desired.get(entry.getKey());
            Loop loop = entry.getValue();
            // The tier sound is fixed when a Loop is built, so a strength change means a new Loop.
            // Loops the sound manager has already stopped are replaced too.
            if (wanted == null || wanted.strength() != loop.strength || loop.isStopped()) {
                loop.end();
                return true;
            }
            return false;
        });
        for (Waterfall wf : desired.values()) {
            if (PLAYING.containsKey(wf.key())) continue;
            Loop loop = new Loop(wf);
            PLAYING.put(wf.key(), loop);
            Minecraft.getInstance().getSoundManager().play(loop);
        }
    }

    private static void stopPlayingSounds() {
        PLAYING.values().forEach(Loop::end);
        PLAYING.clear();
    }

    /** Spherical neighbourhood in deterministic block order, excluding the exclusive boundary. */
    private static List<Offset> buildScanOffsets() {
        var offsets = new ArrayList<Offset>();
        // RANGE 22 gives offsets from -22 to 22 per axis. Only those with d² < 484 are kept.
        int range = (int) Math.ceil(RANGE);
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                for (int dy = -range; dy <= range; dy++) {
                    double distanceSquared = (double) dx * dx + (double) dy * dy
                            + (double) dz * dz;
                    if (distanceSquared < RANGE_SQR) {
                        offsets.add(new Offset(
                                dx, dy, dz, Math.sqrt(distanceSquared)));
                    }
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Recognises a waterfall landing site: a water block whose block above is falling water,
     * with at least one horizontal neighbour that is air or partial fluid, resting on a fluid
     * source or a face-sturdy surface, and with at least one falling block above it. Returns
     * null for every other position.
     */
    private static Waterfall findAt(
            LitRenderingWorld world, int radius, BlockPos pos, double distance) {
        try {
            BlockState at = world.getBlockState(pos);
            // Only water can be a landing site. Other fluids return null here.
            if (!at.getFluidState().is(FluidTags.WATER) || !isLandingSite(world, pos)) {
                return null;
            }
            int strength = strength(world, pos);
            if (strength <= 0) return null;
            return new Waterfall(pos.asLong(), pos.getX() - radius, pos.getY() - radius,
                    pos.getZ() - radius, strength, distance);
        } catch (Exception ignored) {
            return null; // an unreadable position counts as no waterfall
        }
    }

    private static boolean isFalling(FluidState fluid) {
        return fluid.hasProperty(FlowingFluid.FALLING) && fluid.getValue(FlowingFluid.FALLING);
    }

    /** The fall-point test — see {@link #findAt}. */
    private static boolean isLandingSite(LitRenderingWorld world, BlockPos pos) {
        if (!isFalling(world.getFluidState(pos.above()))) return false;
        boolean spreading = false;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockState side = world.getBlockState(pos.relative(dir));
            int level = side.getFluidState().getAmount();
            // A fluid amount of 1 to 7 is a partial, flowing block. An amount of 8 is full and 0
            // means no fluid, so neither counts.
            if (side.isAir() || (level > 0 && level < 8)) { spreading = true; break; }
        }
        if (!spreading) return false; // vertical fall column or pool interior — a trail, not a fall
        BlockPos below = pos.below();
        BlockState support = world.getBlockState(below);
        return support.getFluidState().isSource()
                || support.isFaceSturdy(world, below, Direction.UP, SupportType.FULL);
    }

    /** Continuous falling fluid above a landing site, capped at {@value #MAX_STRENGTH}. */
    private static int strength(LitRenderingWorld world, BlockPos pos) {
        BlockPos.MutableBlockPos above = pos.mutable();
        int tier = 0;
        while (tier < MAX_STRENGTH && isFalling(world.getFluidState(above.move(0, 1, 0)))) tier++;
        return tier;
    }

    /** One looping waterfall voice — re-placed every tick so its bearing follows the camera. */
    private static final class Loop extends AbstractTickableSoundInstance {
        final int strength;
        private final double dx, dy, dz;
        private final float level;

        Loop(Waterfall wf) {
            super(SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath(
                                    "dsurround",
                                    TIERS[Mth.clamp(wf.strength(), 0, TIERS.length - 1)])),
                    SoundSource.AMBIENT, RANDOM);
            this.strength = wf.strength();
            this.dx = wf.dx(); this.dy = wf.dy(); this.dz = wf.dz();
            // For example, distance 11 gives (1 − 11/22) × 0.6 = 0.3. Found sites are always under
            // RANGE, so the level stays above zero.
            this.level = (float) (1.0 - wf.distance() / RANGE) * OutsideSoundClient.AMBIENCE_VOLUME;
            this.looping = true;
            this.delay = 0;
            // Each loop gets a pitch in [0.8, 1.2), so overlapping loops don't phase together.
            this.pitch = 0.8f + RANDOM.nextFloat() * 0.4f;
            this.volume = level;
            this.attenuation = SoundInstance.Attenuation.NONE;
            place();
        }

        private void place() {
            Vec3 pos = OutsideSoundClient.playbackPosition(dx, dy, dz);
            this.x = pos.x; this.y = pos.y; this.z = pos.z;
        }

        @Override
        public void tick() {
            // The camera moves between ticks, so the playback point is recomputed each tick to
            // keep the bearing right.
            place();
        }

        void end() {
            stop();
        }
    }
}

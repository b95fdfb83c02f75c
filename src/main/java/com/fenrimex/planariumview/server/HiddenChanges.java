package com.fenrimex.planariumview.server;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Tells whether a changed block lies in a sealed region without sky light, so that its change can be
 * treated as slow while the viewer stands under open sky.
 */
final class HiddenChanges {

    /** Delay for hidden changes: one minute, in ticks. */
    static final int DELAY_TICKS = 1200;

    /** Search reach around the block, in Manhattan distance. */
    private static final int REACH = 15;

    /** Non-solid cells explored before the region is treated as open. */
    private static final int MAX_CELLS = 8000;

    /** How long a sealed verdict stays cached, in ticks. */
    private static final int KEEP_TICKS = 40;

    /**
     * Cached once, because values() returns a new array on each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Per dimension: 4×4×4-block cells found sealed, with their verdict's expiry. The probe costs up to
     * {@link #MAX_CELLS} cells, so nearby blocks share one verdict per cell.
     */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> HIDDEN = new HashMap<>();

    /** Lazily evaluated hidden test for one changed block. */
    static final class Check {
        private final ServerLevel level;
        private final BlockPos pos;
        /** -1 = not evaluated yet, 0 = open, 1 = sealed. */
        private int hidden = -1;

        Check(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        /** Slow only when {@code player} stands under open sky and the block is sealed away;
         *  {@code null} never is. */
        boolean slowFor(BlockPos player) {
            // Returns false without running the probe when there is no player or the player is not
            // under open sky.
            if (player == null || !openSky(level, player)) return false;
            // Evaluated at most once per Check, however many players ask.
            if (hidden < 0) hidden = HiddenChanges.hidden(level, pos) ? 1 : 0;
            return hidden == 1;
        }
    }

    static void clear() {
        HIDDEN.clear();
    }

    private static boolean openSky(ServerLevel level, BlockPos pos) {
        // An unloaded chunk counts as not open sky.
        return chunk(level, pos) != null && level.getBrightness(LightLayer.SKY, pos.above()) > 0;
    }

    private static LevelChunk chunk(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static boolean hidden(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Exposed as seen, so the cache below never has to hold it.
        if (level.getBrightness(LightLayer.SKY, pos) > 0) return false;
        // Any lit or unloaded neighbour settles the block as exposed, with no flood fill.
        for (Direction d : DIRECTIONS) {
            m.setWithOffset(pos, d);
            if (chunk(level, m) == null || level.getBrightness(LightLayer.SKY, m) > 0) return false;
        }
        // The flood fill is costly: sealed verdicts are cached per 4x4x4 cell.
        long now = level.getServer().getTickCount();
        Long2LongOpenHashMap dim = HIDDEN.computeIfAbsent(level.dimension(), d -> {
            Long2LongOpenHashMap map = new Long2LongOpenHashMap();
            // Long.MIN_VALUE can never be >= now, so a missing cell reads as not cached.
            map.defaultReturnValue(Long.MIN_VALUE);
            return map;
        });
        // >> 2 groups blocks into 4×4×4 cells. x 0..3 gives cell 0, and x -1 gives cell -1.
        long key = BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        // The verdict holds through tick put + KEEP_TICKS.
        if (dim.get(key) >= now) return true;
        boolean hidden = enclosed(level, pos);
        // Only sealed verdicts are kept; the map is emptied once it grows large.
        if (hidden) {
            // The whole dimension map is dropped once it passes 4096 cells, rather than evicting
            // single entries.
            if (dim.size() > 4096) dim.clear();
            dim.put(key, now + KEEP_TICKS);
        } else {
            // An open verdict removes any stale sealed entry for the cell.
            dim.remove(key);
        }
        return hidden;
    }

    /**
     * Flood fill through non-solid blocks within {@link #REACH}: false as soon as it meets sky light, an
     * unloaded chunk or the cell limit.
     */
    private static boolean enclosed(ServerLevel level, BlockPos start) {
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        seen.add(start.asLong());
        queue.enqueue(start.asLong());
        BlockPos.MutableBlockPos current = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        // Only non-solid cells use up the budget. Solid blocks are checked but never queued.
        int cells = MAX_CELLS;
        while (!queue.isEmpty()) {
            current.set(queue.dequeueLong());
            for (Direction d : DIRECTIONS) {
                next.setWithOffset(current, d);
                // Cells beyond REACH are skipped, not failed. Air reaching only that far without
                // sky light still counts as sealed.
                if (next.distManhattan(start) > REACH || !seen.add(next.asLong())) continue;
                // Beyond the loaded edge the terrain cannot be judged one way or the other.
                LevelChunk chunk = chunk(level, next);
                if (chunk == null || level.getBrightness(LightLayer.SKY, next) > 0) return false;
                BlockState state = chunk.getBlockState(next);
                // Only non-solid blocks let the fill through.
                if (!state.isSolidRender(level, next)) {
                    if (--cells <= 0) return false;
                    queue.enqueue(next.asLong());
                }
            }
        }
        return true;
    }
}

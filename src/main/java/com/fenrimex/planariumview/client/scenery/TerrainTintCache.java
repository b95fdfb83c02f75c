/*
 * Averages a color sampler over a square window around each block column and caches the results
 * per 16x16 tile. color packs the tile coordinates into a key and builds the tile on first
 * request. build samples a padded grid, forms per-channel prefix sums, and divides each window's
 * sum by its cell count.
 */
package com.fenrimex.planariumview.client.scenery;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/**
 * Caches 16x16 tiles of averaged colors: each cell is the mean of {@code sample} over the
 * {@code (2 * radius + 1)}² square around it, computed with prefix sums per tile.
 */
public final class TerrainTintCache {
    private final int radius;
    private final IntBinaryOperator sample;
    private final Map<Long, int[]> tiles = new HashMap<>();

    public TerrainTintCache(int radius, IntBinaryOperator sample) {
        // With radius at most 7, a padded grid is at most 30x30; radius 0 returns the samples
        // unchanged.
        this.radius = Math.clamp(radius, 0, 7);
        this.sample = sample;
    }

    public int color(int x, int z) {
        int tx = x >> 4;
        int tz = z >> 4;
        // The mask keeps a negative tz from sign-extending over tx; the arithmetic shifts floor,
        // so x = -1 maps to tile -1, cell 15.
        long key = ((long) tx << 32) | (tz & 0xFFFFFFFFL);
        int[] tile = tiles.computeIfAbsent(key, ignored -> build(tx << 4, tz << 4));
        return tile[(x & 15) * 16 + (z & 15)];
    }

    private int[] build(int startX, int startZ) {
        int side = 16 + 2 * radius;
        int prefixSide = side + 1;
        int[] red = new int[prefixSide * prefixSide];
        int[] green = new int[red.length];
        int[] blue = new int[red.length];
        for (int gx = 0; gx < side; gx++) {
            for (int gz = 0; gz < side; gz++) {
                int color = sample.applyAsInt(startX + gx - radius, startZ + gz - radius);
                // The extra zero row and column let at - 1 and at - prefixSide stay in bounds on
                // the first row and column.
                int at = (gx + 1) * prefixSide + gz + 1;
                red[at] = ((color >> 16) & 0xFF) + red[at - prefixSide] + red[at - 1] - red[at - prefixSide - 1];
                green[at] = ((color >> 8) & 0xFF) + green[at - prefixSide] + green[at - 1] - green[at - prefixSide - 1];
                blue[at] = (color & 0xFF) + blue[at - prefixSide] + blue[at - 1] - blue[at - prefixSide - 1];
            }
        }
        int window = radius * 2 + 1;
        int count = window * window;
        int[] tile = new int[256];
        for (int cellX = 0; cellX < 16; cellX++) {
            for (int cellZ = 0; cellZ < 16; cellZ++) {
                // Integer division truncates each channel, and only red, green and blue are
                // reassembled, so alpha is zero.
                tile[cellX * 16 + cellZ] = (sum(red, prefixSide, cellX, cellZ, window) / count) << 16
                    | (sum(green, prefixSide, cellX, cellZ, window) / count) << 8
                    | sum(blue, prefixSide, cellX, cellZ, window) / count;
            }
        }
        return tile;
    }

    /**
     * Padding equals radius, so with radius 1 the window for cell 0 spans grid rows 0 to 2, world
     * startX - 1 to startX + 1.
     */
    private static int sum(int[] prefix, int side, int cellX, int cellZ, int window) {
        return prefix[(cellX + window) * side + cellZ + window]
            - prefix[cellX * side + cellZ + window]
            - prefix[(cellX + window) * side + cellZ]
            + prefix[cellX * side + cellZ];
    }
}

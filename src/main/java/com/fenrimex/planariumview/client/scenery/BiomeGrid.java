/*
 * Maps a block cube, widened by MARGIN blocks on each side, onto quarter-resolution biome cells,
 * giving their count and a flat array index for each cell.
 */
package com.fenrimex.planariumview.client.scenery;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;

/** Quart-block grid covering the world cube, with a 2-block margin. */
public record BiomeGrid(int minQx, int minQy, int minQz, int sizeX, int sizeY, int sizeZ) {

    public static final int MARGIN = 2;

    /** Grid covering the cube of the given size at origin, plus the margin. */
    public static BiomeGrid of(BlockPos origin, int size) {
        // fromBlock floors by 4, so origin x 0 with size 16 gives minQx -1 and maxQx 4, so sizeX
        // is 6.
        int minQx = QuartPos.fromBlock(origin.getX() - MARGIN);
        int minQy = QuartPos.fromBlock(origin.getY() - MARGIN);
        int minQz = QuartPos.fromBlock(origin.getZ() - MARGIN);
        int maxQx = QuartPos.fromBlock(origin.getX() + size - 1 + MARGIN);
        int maxQy = QuartPos.fromBlock(origin.getY() + size - 1 + MARGIN);
        int maxQz = QuartPos.fromBlock(origin.getZ() + size - 1 + MARGIN);
        return new BiomeGrid(minQx, minQy, minQz, maxQx - minQx + 1, maxQy - minQy + 1, maxQz - minQz + 1);
    }

    public int volume() {
        return sizeX * sizeY * sizeZ;
    }

    public int index(int qx, int qy, int qz) {
        // Coordinates outside the grid clamp to the nearest edge cell instead of failing.
        int x = Math.max(0, Math.min(sizeX - 1, qx - minQx));
        int y = Math.max(0, Math.min(sizeY - 1, qy - minQy));
        int z = Math.max(0, Math.min(sizeZ - 1, qz - minQz));
        // Row-major with z varying fastest, so indices run from 0 to volume() minus 1.
        return (x * sizeY + y) * sizeZ + z;
    }
}

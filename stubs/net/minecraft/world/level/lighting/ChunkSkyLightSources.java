// Stand-in for Minecraft's ChunkSkyLightSources, written for this project's callers: where sky
// light enters each column of a chunk, read from its blocks.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkSkyLightSources {
    private final LevelChunk chunk;

    public ChunkSkyLightSources(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** Just above the highest block of the column (chunk-local X, Z) that stops sky light. */
    public int getLowestSourceY(int x, int z) {
        var level = chunk.getLevel();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            cursor.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
            if (!chunk.getBlockState(cursor).propagatesSkylightDown(level, cursor)) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }
}

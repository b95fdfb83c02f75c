// Stand-in for Minecraft's ChunkSource, written for this project's callers: the loaded chunks of a
// level, by position. A chunk asked for with load = true is made (all air) if it was not loaded.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public abstract Level getLevel();

    public abstract LevelLightEngine getLightEngine();

    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null && load) {
            chunk = new LevelChunk(getLevel(), new ChunkPos(x, z));
            chunks.put(ChunkPos.asLong(x, z), chunk);
        }
        return chunk;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }
}

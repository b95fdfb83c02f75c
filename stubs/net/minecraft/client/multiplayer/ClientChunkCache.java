// Stand-in for Minecraft's ClientChunkCache, written for this project's callers: the chunks the
// client holds for its level, and their light.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final LevelLightEngine lightEngine;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(level);
    }

    /** A chunk of the client; the status is always full here. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunk(x, z, load);
    }

    @Override
    public ClientLevel getLevel() {
        return level;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}

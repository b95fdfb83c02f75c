// Stand-in for Minecraft's ThreadedLevelLightEngine, written for this project's callers: a server
// level's light engine. Lighting a chunk completes at once, as light here is stored, not spread.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(Level level) {
        super(level);
    }

    public CompletableFuture<LevelChunk> lightChunk(LevelChunk chunk, boolean lighted) {
        return CompletableFuture.completedFuture(chunk);
    }
}

// Stand-in for Minecraft's ThreadedLevelLightEngine, written for this project's callers: a server
// level's light engine. A chunk handed to it (lightChunk) is lit at once, with the changes marked
// before it, and its future completes then.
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
        checkChunk(chunk.getPos());
        runLightUpdates();
        return CompletableFuture.completedFuture(chunk);
    }
}

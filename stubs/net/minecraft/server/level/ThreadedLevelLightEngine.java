// Stand-in for Minecraft's ThreadedLevelLightEngine, written for this project's callers: a server
// level's light engine. A chunk handed to it (lightChunk) is lit at the level's next run of the
// light updates (each server tick), when its future completes.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final List<Runnable> waiting = new ArrayList<>();

    public ThreadedLevelLightEngine(Level level) {
        super(level);
    }

    public CompletableFuture<LevelChunk> lightChunk(LevelChunk chunk, boolean lighted) {
        CompletableFuture<LevelChunk> lit = new CompletableFuture<>();
        checkChunk(chunk.getPos());
        waiting.add(() -> lit.complete(chunk));
        return lit;
    }

    @Override
    public int runLightUpdates() {
        int lit = super.runLightUpdates();
        List<Runnable> done = new ArrayList<>(waiting);
        waiting.clear();
        done.forEach(Runnable::run);
        return lit;
    }
}

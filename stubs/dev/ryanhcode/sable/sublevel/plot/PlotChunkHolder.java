// Stand-in for Sable, written for this project's callers: one chunk of a plot, in the host level.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

public final class PlotChunkHolder {
    private final LevelChunk chunk;

    PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}

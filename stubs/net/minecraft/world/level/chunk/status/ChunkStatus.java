// Stand-in for Minecraft's ChunkStatus, written for this project's callers: how far a chunk is
// generated.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}

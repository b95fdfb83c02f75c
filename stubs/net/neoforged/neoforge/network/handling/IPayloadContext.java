// Stand-in for NeoForge's IPayloadContext, written for this project's callers: the receiving side
// of a payload, its player, and the main thread that takes the handler's work.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player of the connection: the server's player on the server, the client's own on the client. */
    Player player();

    /** Runs the work on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}

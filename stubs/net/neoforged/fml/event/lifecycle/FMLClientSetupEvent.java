// Stand-in for FML's FMLClientSetupEvent, written for this project's callers: posted on the mod bus
// at client setup; work enqueued on it runs on the main thread, here at once.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}

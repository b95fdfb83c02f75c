// Stand-in for Minecraft's DeltaTracker, written for this project's callers: the partial tick of
// the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) {
        return runsNormally -> partialTick;
    }
}

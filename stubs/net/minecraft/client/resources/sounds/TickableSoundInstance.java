// Stand-in for Minecraft's TickableSoundInstance, written for this project's callers: a sound
// updated every tick until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}

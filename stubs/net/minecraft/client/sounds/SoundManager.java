// Stand-in for Minecraft's SoundManager, written for this project's callers: keeps the sounds it
// was asked to play, in order; a sound is active until stopped (a ticking one also until it stops
// itself), and tick() ticks the ticking ones as the sound engine does. A sound starting posts
// PlaySoundEvent, whose listeners may replace or drop it.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        if (sound == null) return;
        played.add(sound);
        active.add(sound);
    }

    /** A ticking sound waits for the next tick to start; the stand-in starts it at once. */
    public void queueTickingSound(TickableSoundInstance sound) {
        play(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound) && !(sound instanceof TickableSoundInstance tickable && tickable.isStopped());
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) active.remove(sound);
            }
        }
    }

    /** Every sound played since the start, oldest first. */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}

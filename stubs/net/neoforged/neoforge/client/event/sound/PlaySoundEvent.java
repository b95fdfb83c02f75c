// Stand-in for NeoForge's PlaySoundEvent, written for the optional mods' stand-ins: posted as a
// sound starts; a listener may replace the sound or drop it (null).
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.sound = sound;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}

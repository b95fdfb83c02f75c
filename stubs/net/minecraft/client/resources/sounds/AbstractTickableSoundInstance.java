// Stand-in for Minecraft's AbstractTickableSoundInstance, written for this project's callers: a
// sound instance ticked until stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
        looping = false;
    }
}

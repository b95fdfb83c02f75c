// Stand-in for Create's SoundScapes, written for this project's callers: the machines' ambience. A
// machine playing a group is kept (by group, its last place and pitch); a group instantiated at a
// pitch gives its continuous loops and its repeating sounds.
package com.simibubi.create.foundation.sound;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.simibubi.create.Create;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class SoundScapes {
    /** The groups played, with where and at what pitch they last were. */
    private static final Map<AmbienceGroup, Played> PLAYED = new ConcurrentHashMap<>();

    private SoundScapes() {
    }

    public record Played(BlockPos pos, float pitch) {
    }

    public static void play(AmbienceGroup group, BlockPos pos, float pitch) {
        PLAYED.put(group, new Played(pos.immutable(), pitch));
    }

    public enum AmbienceGroup {
        KINETIC;

        public SoundScape instantiate(float pitch) {
            return new SoundScape(List.of(new ContinuousSound(Create.KINETIC_HUM, pitch, 0.25F)),
                    List.of(new RepeatingSound(Create.COGS, 0.1F, pitch, 10)));
        }
    }

    public static final class SoundScape {
        final List<ContinuousSound> continuous;
        final List<RepeatingSound> repeating;

        SoundScape(List<ContinuousSound> continuous, List<RepeatingSound> repeating) {
            this.continuous = continuous;
            this.repeating = repeating;
        }
    }

    public static final class ContinuousSound extends AbstractTickableSoundInstance {
        final float relativeVolume;

        ContinuousSound(SoundEvent event, float pitch, float relativeVolume) {
            super(event, SoundSource.AMBIENT, RandomSource.create());
            this.pitch = pitch;
            this.relativeVolume = relativeVolume;
            looping = true;
        }

        @Override
        public void tick() {
        }
    }

    public static final class RepeatingSound {
        final SoundEvent event;
        final float relativeVolume;
        final float sharedPitch;
        final int repeatDelay;

        RepeatingSound(SoundEvent event, float relativeVolume, float sharedPitch, int repeatDelay) {
            this.event = event;
            this.relativeVolume = relativeVolume;
            this.sharedPitch = sharedPitch;
            this.repeatDelay = repeatDelay;
        }
    }
}

// Stand-in for Dynamic Surroundings, written for this project's callers: the sounds the mod
// processes (all but the listener's own: music, weather, the master channel, relative or
// unattenuated ones), each with its SourceContext, updated every few ticks while it plays.
package org.orecruncher.dsurround.runtime.audio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public final class SoundFXProcessor {
    private static final WorldContext WORLD = new WorldContext();
    private static final List<SourceContext> PLAYING = new ArrayList<>();
    private static final List<SourceContext> DONE = new ArrayList<>();

    private SoundFXProcessor() {
    }

    public static boolean shouldIgnoreSound(SoundInstance sound) {
        return sound.isRelative() || sound.getAttenuation() == SoundInstance.Attenuation.NONE
                || sound.getSource() == SoundSource.MUSIC || sound.getSource() == SoundSource.WEATHER
                || sound.getSource() == SoundSource.MASTER;
    }

    /** A sound starting: processed unless ignored. */
    public static void onSoundPlay(SoundInstance sound) {
        if (shouldIgnoreSound(sound)) return;
        SourceContext context = new SourceContext(sound, WORLD);
        context.update();
        PLAYING.add(context);
        DONE.add(context);
    }

    /** Every fourth tick the playing sounds are worked out again; stopped ones are let go. */
    public static void tick(long tickCount) {
        PLAYING.removeIf(c -> !Minecraft.getInstance().getSoundManager().isActive(c.getSound()));
        if (tickCount % 4 == 0) PLAYING.forEach(SourceContext::update);
    }

    /** The sounds processed since the last call. */
    public static List<SourceContext> takeProcessed() {
        List<SourceContext> done = List.copyOf(DONE);
        DONE.clear();
        return done;
    }
}

// Stand-in for Dynamic Surroundings, written for this project's callers: the sounds the mod's
// config blocks (the game's water ambience, which the mod replaces with its own water sounds).
package org.orecruncher.dsurround.sound;

import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public final class SoundInstanceHandler {
    private static final Set<ResourceLocation> BLOCKED = Set.of(ResourceLocation.withDefaultNamespace("block.water.ambient"));

    private SoundInstanceHandler() {
    }

    public static boolean shouldBlockSoundPlay(SoundInstance sound) {
        return BLOCKED.contains(sound.getLocation());
    }
}

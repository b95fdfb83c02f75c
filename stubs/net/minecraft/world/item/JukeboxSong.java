// Stand-in for Minecraft's JukeboxSong, written for this project's callers: a song a jukebox
// plays, named by its id in the song registry: its sound, its title and its length.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds) {
}

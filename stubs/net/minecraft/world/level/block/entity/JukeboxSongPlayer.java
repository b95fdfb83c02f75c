// Stand-in for Minecraft's JukeboxSongPlayer, written for this project's callers: the song a
// jukebox is playing, if any.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.item.JukeboxSong;

public class JukeboxSongPlayer {
    private JukeboxSong song;

    public JukeboxSong getSong() {
        return song;
    }

    public boolean isPlaying() {
        return song != null;
    }

    public void play(JukeboxSong song) {
        this.song = song;
    }

    public void stop() {
        song = null;
    }
}

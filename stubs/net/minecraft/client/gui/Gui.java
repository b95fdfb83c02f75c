// Stand-in for Minecraft's Gui (the in-game overlay), written for this project's callers: keeps
// the "now playing" text, shown for 3 seconds (60 client ticks, as the game's overlay message),
// and the title it was given.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component nowPlaying;
    private int nowPlayingTicks;
    private Component title;

    public void setNowPlaying(Component text) {
        nowPlaying = text;
        nowPlayingTicks = 60;
    }

    /** The "now playing" text while it shows, else null. */
    public Component nowPlaying() {
        return nowPlayingTicks > 0 ? nowPlaying : null;
    }

    /** A client tick: the "now playing" text's time runs down. */
    public void tick() {
        if (nowPlayingTicks > 0) nowPlayingTicks--;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public Component title() {
        return title;
    }
}

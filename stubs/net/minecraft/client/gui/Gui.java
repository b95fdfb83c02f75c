// Stand-in for Minecraft's Gui (the in-game overlay), written for this project's callers: keeps
// the "now playing" text and the title it was given.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    private Component nowPlaying;
    private Component title;

    public void setNowPlaying(Component text) {
        nowPlaying = text;
    }

    public Component nowPlaying() {
        return nowPlaying;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public Component title() {
        return title;
    }
}

// Stand-in for Traveler's Titles' TitleRenderer, written for this project's callers: shows a title
// on the screen (the game's title overlay).
package com.yungnickyoung.minecraft.travelerstitles.render;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class TitleRenderer {
    public void displayTitle(Component title) {
        Minecraft.getInstance().gui.setTitle(title);
    }
}

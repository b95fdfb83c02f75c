// Stand-in for Minecraft's Tooltip, written for this project's callers: the text shown over a
// hovered widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public record Tooltip(Component message) {
    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}

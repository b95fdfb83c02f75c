// Stand-in for Minecraft's Style, written for this project's callers: how a text is shown (colour,
// bold, strikethrough).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, boolean bold, boolean strikethrough) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(color, bold, strikethrough);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> new Style(color, true, strikethrough);
            case STRIKETHROUGH -> new Style(color, bold, true);
            default -> new Style(format, bold, strikethrough);
        };
    }
}

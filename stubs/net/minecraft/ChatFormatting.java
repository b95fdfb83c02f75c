// Stand-in for Minecraft's ChatFormatting, written for this project's callers: text colours and
// decorations.
package net.minecraft;

public enum ChatFormatting {
    GRAY, GREEN, RED, YELLOW, BOLD, STRIKETHROUGH
}

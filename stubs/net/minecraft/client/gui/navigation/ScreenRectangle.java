// Stand-in for Minecraft's ScreenRectangle, written for this project's callers: an area of the
// screen a layout fills.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}

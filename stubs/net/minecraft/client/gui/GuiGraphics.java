// Stand-in for Minecraft's GuiGraphics, written for this project's callers: draws GUI shapes; the
// stand-in host draws nothing.
package net.minecraft.client.gui;

public class GuiGraphics {
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }
}

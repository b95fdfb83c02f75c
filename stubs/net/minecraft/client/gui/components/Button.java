// Stand-in for Minecraft's Button, written for this project's callers: a clickable widget with its
// place, size, shown and active states, and tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public class Button {
    private int x;
    private int y;
    private int width;
    private final int height;
    public boolean visible = true;
    public boolean active = true;
    private Tooltip tooltip;

    public Button(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** Draws the button while it is shown. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}

// Stand-in for YACL's AbstractWidget, written for this project's callers: the base of YACL's
// widgets, placed in their row, which draws their button rectangles; the stand-in host draws
// nothing.
package dev.isxander.yacl3.gui;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;

    public void setDimension(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);

    protected void drawButtonRect(GuiGraphics graphics, int x1, int y1, int x2, int y2, boolean hovered,
            boolean enabled) {
    }
}

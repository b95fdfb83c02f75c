// Stand-in for YACL's AbstractWidget, written for this project's callers: the base of YACL's
// widgets, which draws their button rectangles; the stand-in host draws nothing.
package dev.isxander.yacl3.gui;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractWidget {
    protected void drawButtonRect(GuiGraphics graphics, int x1, int y1, int x2, int y2, boolean hovered,
            boolean enabled) {
    }
}

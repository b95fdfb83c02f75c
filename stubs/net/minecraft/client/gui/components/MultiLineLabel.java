// Stand-in for Minecraft's MultiLineLabel, written for this project's callers: text wrapped over
// lines, drawn centred or from the left.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface MultiLineLabel {
    void renderCentered(GuiGraphics graphics, int centerX, int y);

    int renderLeftAligned(GuiGraphics graphics, int x, int y, int lineHeight, int color);
}

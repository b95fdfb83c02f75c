// Stand-in for YACL's OptionListWidget, written for this project's callers: the list of a config
// screen's options in rows, and the header row of each group.
package dev.isxander.yacl3.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;

public class OptionListWidget {
    private final YACLScreen yaclScreen;
    private final int width;

    public OptionListWidget(YACLScreen yaclScreen, int width) {
        this.yaclScreen = yaclScreen;
        this.width = width;
    }

    /** The rows span the list. */
    public int getRowWidth() {
        return width;
    }

    public class GroupSeparatorEntry {
        protected final LowProfileButtonWidget expandMinimizeButton;
        protected final Screen screen;
        private final MultiLineLabel wrappedName;

        public GroupSeparatorEntry(LowProfileButtonWidget expandMinimizeButton, MultiLineLabel wrappedName) {
            this.expandMinimizeButton = expandMinimizeButton;
            this.screen = yaclScreen;
            this.wrappedName = wrappedName;
        }

        /** The toggle, then the group's name centred over the row. */
        public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            expandMinimizeButton.render(graphics, mouseX, mouseY, delta);
            wrappedName.renderCentered(graphics, expandMinimizeButton.getX() + getRowWidth() / 2,
                    expandMinimizeButton.getY());
        }
    }
}

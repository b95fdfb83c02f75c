// Stand-in for YACL's OptionListWidget, written for this project's callers: the list of a config
// screen's tab, built when the screen is shown: a row for each option with its widget, and a
// header row for each group (its toggle and name), above the group's options unless collapsed.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionListWidget {
    private final YACLScreen yaclScreen;
    private final int width;
    private final List<GroupSeparatorEntry> groups = new ArrayList<>();
    /** The options' widgets, top to bottom (labels have none). */
    public final List<OptionWidget<?>> widgets = new ArrayList<>();

    public OptionListWidget(YACLScreen yaclScreen, ConfigCategory category, int width) {
        this.yaclScreen = yaclScreen;
        this.width = width;
        int[] y = { 0 };
        category.options().forEach(option -> row(option, y));
        for (OptionGroup group : category.groups()) {
            groups.add(new GroupSeparatorEntry(new LowProfileButtonWidget(rowLeft(), y[0], 20, 20), label(group.name())));
            y[0] += 20;
            if (!group.collapsed()) group.options().forEach(option -> row(option, y));
        }
    }

    private void row(Option<?> option, int[] y) {
        if (option.controller() == null) return;
        OptionWidget<?> widget = option.controller().widget();
        widget.setDimension(rowLeft(), y[0], getRowWidth());
        widgets.add(widget);
        y[0] += 20;
    }

    private int rowLeft() {
        return (width - getRowWidth()) / 2;
    }

    /** The rows span the list. */
    public int getRowWidth() {
        return width;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        groups.forEach(group -> group.renderContent(graphics, mouseX, mouseY, delta));
        widgets.forEach(widget -> widget.render(graphics, mouseX, mouseY, delta));
    }

    /** A group's name over its row; the stand-in host draws no text. */
    private static MultiLineLabel label(Component name) {
        return new MultiLineLabel() {
            @Override
            public void renderCentered(GuiGraphics graphics, int centerX, int y) {
            }

            @Override
            public int renderLeftAligned(GuiGraphics graphics, int x, int y, int lineHeight, int color) {
                return y + lineHeight;
            }
        };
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

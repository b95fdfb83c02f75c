// Stand-in for YACL's YACLScreen, written for this project's callers: the screen of a config, over
// the screen it was opened from, with its tab of save, cancel/reset and undo buttons; changes wait
// as pending values until saved. Each option tells the screen when its pending value changes; shown,
// the screen builds a tab for each category, with its list of options and its buttons.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.utils.OptionUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;

public class YACLScreen extends Screen {
    public final YetAnotherConfigLib config;
    private final Screen parent;
    private boolean pendingChanges;
    /** A tab for each category, built when the screen is shown. */
    public final List<CategoryTab> tabs = new ArrayList<>();

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
        OptionUtils.forEachOptions(config, option -> option.addListener((o, value) -> onOptionChanged()));
    }

    @Override
    protected void init() {
        tabs.clear();
        for (ConfigCategory category : config.categories()) {
            CategoryTab tab = new CategoryTab(this, new OptionListWidget(this, category, width));
            tab.doLayout(new ScreenRectangle(0, height - 20, width, 20));
            tabs.add(tab);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        for (CategoryTab tab : tabs) tab.optionList.render(graphics, mouseX, mouseY, delta);
    }

    /** Escape closes the screen unless changes are pending. */
    public boolean shouldCloseOnEsc() {
        return !pendingChanges;
    }

    /** Drops the pending changes, or with none pending, sets every option back to its default. */
    @SuppressWarnings("unchecked")
    public void cancelOrReset() {
        boolean cancel = pendingChanges;
        OptionUtils.forEachOptions(config, option -> {
            if (cancel) option.forgetPendingValue();
            else ((Option<Object>) option).requestSet(option.defaultValue());
        });
        onOptionChanged();
    }

    /** Back to the screen it was opened from. */
    public void onClose() {
        Minecraft.getInstance().screen = parent;
    }

    /** Told after an option's pending value changed. */
    public void onOptionChanged() {
        boolean[] changed = { false };
        OptionUtils.forEachOptions(config, option -> changed[0] |= option.changed());
        pendingChanges = changed[0];
        for (CategoryTab tab : tabs) tab.updateButtons();
    }

    public static class CategoryTab {
        private final YACLScreen screen;
        public final OptionListWidget optionList;
        public final Button saveFinishedButton = new Button(0, 0, 0, 20);
        public final Button cancelResetButton = new Button(0, 0, 0, 20);
        public final Button undoButton = new Button(0, 0, 0, 20);

        CategoryTab(YACLScreen screen, OptionListWidget optionList) {
            this.screen = screen;
            this.optionList = optionList;
        }

        /** Undo is only of use while changes are pending. */
        public void updateButtons() {
            undoButton.active = screen.pendingChanges;
        }

        /** The three buttons share the bottom row of the area. */
        public void doLayout(ScreenRectangle area) {
            int width = area.width() / 3;
            Button[] row = { saveFinishedButton, cancelResetButton, undoButton };
            for (int i = 0; i < row.length; i++) {
                row[i].setX(area.left() + i * width);
                row[i].setWidth(width);
            }
        }
    }
}

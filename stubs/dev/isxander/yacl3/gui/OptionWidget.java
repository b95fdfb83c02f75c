// Stand-in for YACL's option widgets, written for this project's callers: the control of one option
// in its row (a toggle, a cycling button, a slider), drawn as a button; a person's input becomes
// the option's pending value, unless the option is unavailable (greyed).
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.Option;

import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;

public class OptionWidget<T> extends AbstractWidget {
    private final Option<T> option;
    private final Function<String, T> input;

    /** {@code input}: the value a person's click or drag picks for what they typed. */
    public OptionWidget(Option<T> option, Function<String, T> input) {
        this.option = option;
        this.input = input;
    }

    public Option<T> option() {
        return option;
    }

    /** False, and nothing changes, when the option is unavailable. */
    public boolean input(String text) {
        if (!option.available()) return false;
        option.requestSet(input.apply(text));
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        drawButtonRect(graphics, x, y, x + width, y + 20, false, option.available());
    }
}

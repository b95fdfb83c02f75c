// Stand-in for YACL's IntegerSliderControllerBuilder, written for this project's callers: a slider
// over a range in steps, with its value text.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.OptionWidget;

import net.minecraft.network.chat.Component;

public class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    private int min;
    private int max;
    private int step = 1;
    private ValueFormatter<Integer> formatter = value -> Component.literal(String.valueOf(value));

    private IntegerSliderControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        return new IntegerSliderControllerBuilder(option);
    }

    public IntegerSliderControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(Integer step) {
        this.step = step;
        return this;
    }

    public IntegerSliderControllerBuilder formatValue(ValueFormatter<Integer> formatter) {
        this.formatter = formatter;
        return this;
    }

    /** Dragged to the value: it lands on the nearest step within the range. */
    @Override
    public OptionWidget<Integer> widget() {
        return new OptionWidget<>(option, text -> Math.clamp(
                min + Math.round((Integer.parseInt(text) - min) / (float) step) * step, min, max));
    }
}

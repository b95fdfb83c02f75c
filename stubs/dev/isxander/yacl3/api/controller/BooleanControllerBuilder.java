// Stand-in for YACL's BooleanControllerBuilder, written for this project's callers: a toggle,
// optionally coloured, with its value text.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.OptionWidget;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class BooleanControllerBuilder implements ControllerBuilder<Boolean> {
    private final Option<Boolean> option;
    private boolean coloured;
    private ValueFormatter<Boolean> formatter = value -> Component.literal(String.valueOf(value));

    private BooleanControllerBuilder(Option<Boolean> option) {
        this.option = option;
    }

    public static BooleanControllerBuilder create(Option<Boolean> option) {
        return new BooleanControllerBuilder(option);
    }

    public BooleanControllerBuilder onOffFormatter() {
        formatter = value -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
        return this;
    }

    public BooleanControllerBuilder coloured(boolean coloured) {
        this.coloured = coloured;
        return this;
    }

    public BooleanControllerBuilder formatValue(ValueFormatter<Boolean> formatter) {
        this.formatter = formatter;
        return this;
    }

    /** A toggle: clicked to the value typed. */
    @Override
    public OptionWidget<Boolean> widget() {
        // The coloured flag and the formatter are ignored here, unlike YACL, which shows the
        // formatted value text, coloured when asked.
        return new OptionWidget<>(option, Boolean::parseBoolean);
    }
}

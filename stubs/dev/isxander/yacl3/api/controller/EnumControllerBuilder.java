// Stand-in for YACL's EnumControllerBuilder, written for this project's callers: a cycling choice
// among an enum's constants, with its value text.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.OptionWidget;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private final Option<E> option;
    private Class<E> enumClass;
    private ValueFormatter<E> formatter = value -> Component.literal(value.name());

    private EnumControllerBuilder(Option<E> option) {
        this.option = option;
    }

    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) {
        return new EnumControllerBuilder<>(option);
    }

    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    public EnumControllerBuilder<E> formatValue(ValueFormatter<E> formatter) {
        this.formatter = formatter;
        return this;
    }

    /** Cycled to the constant named. */
    @Override
    public OptionWidget<E> widget() {
        return new OptionWidget<>(option, text -> Enum.valueOf(enumClass, text.toUpperCase(Locale.ROOT)));
    }
}

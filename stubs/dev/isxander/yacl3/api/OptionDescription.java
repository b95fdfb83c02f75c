// Stand-in for YACL's OptionDescription, written for this project's callers: an option's tooltip
// lines.
package dev.isxander.yacl3.api;

import java.util.List;

import net.minecraft.network.chat.Component;

public record OptionDescription(List<Component> text) {
    public static final OptionDescription EMPTY = new OptionDescription(List.of());

    public static OptionDescription of(Component... text) {
        return new OptionDescription(List.of(text));
    }
}

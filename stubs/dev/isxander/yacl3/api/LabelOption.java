// Stand-in for YACL's LabelOption, written for this project's callers: a line of text among the
// options.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

public final class LabelOption extends Option<Component> {
    private LabelOption(Component label) {
        super(label, OptionDescription.EMPTY, label, () -> label, value -> { }, null, true, java.util.List.of());
    }

    public static LabelOption create(Component label) {
        return new LabelOption(label);
    }
}

// Stand-in for YACL's ControllerBuilder, written for this project's callers: how an option's value
// is edited and shown.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.gui.OptionWidget;

public interface ControllerBuilder<T> {
    /** The widget of the option's row. */
    OptionWidget<T> widget();
}

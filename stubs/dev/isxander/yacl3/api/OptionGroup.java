// Stand-in for YACL's OptionGroup, written for this project's callers: a named, collapsible group
// of options.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public record OptionGroup(Component name, boolean collapsed, List<Option<?>> options) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Component name = Component.empty();
        private boolean collapsed;
        private final List<Option<?>> options = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder collapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        /**
         * Builds even with no options in this stub, unlike YACL, whose builder throws when a group
         * has none.
         */
        public OptionGroup build() {
            return new OptionGroup(name, collapsed, List.copyOf(options));
        }
    }
}

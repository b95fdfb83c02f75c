// Stand-in for YACL's YetAnotherConfigLib, written for this project's callers: a config screen's
// title, categories and save function; generateScreen opens it.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.YACLScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public record YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
    public static Builder createBuilder() {
        return new Builder();
    }

    public Screen generateScreen(Screen parent) {
        return new YACLScreen(this, parent);
    }

    public static class Builder {
        private Component title = Component.empty();
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable saveFunction = () -> { };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }

        public Builder save(Runnable saveFunction) {
            this.saveFunction = saveFunction;
            return this;
        }

        /**
         * Builds even with no categories in this stub, unlike YACL, whose builder throws when none
         * were added.
         */
        public YetAnotherConfigLib build() {
            return new YetAnotherConfigLib(title, List.copyOf(categories), saveFunction);
        }
    }
}

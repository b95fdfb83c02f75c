// Stand-in for YACL's Option, written for this project's callers: one setting of a config screen,
// bound to a getter and setter. Its pending value starts at the bound one; a requested value
// becomes pending and is told to the listeners; applying writes a changed pending value.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The builder here accepts a missing name, which stays empty, and a missing controller, as labels
 * use, which leaves controller() null; a missing binding fails only through a NullPointerException
 * from getter.get() in the constructor. YACL's builder checks the name, binding and controller and
 * refuses to build without them.
 */
public class Option<T> {
    private final Component name;
    private final OptionDescription description;
    private final T defaultValue;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();
    private final ControllerBuilder<T> controller;
    private boolean available;
    private T pendingValue;

    Option(Component name, OptionDescription description, T defaultValue, Supplier<T> getter, Consumer<T> setter,
           Function<Option<T>, ControllerBuilder<T>> controller, boolean available, List<BiConsumer<Option<T>, T>> listeners) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
        this.getter = getter;
        this.setter = setter;
        this.available = available;
        this.listeners.addAll(listeners);
        this.pendingValue = getter.get();
        this.controller = controller == null ? null : controller.apply(this);
    }

    public static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    public Component name() {
        return name;
    }

    public OptionDescription description() {
        return description;
    }

    public ControllerBuilder<T> controller() {
        return controller;
    }

    public T pendingValue() {
        return pendingValue;
    }

    public void requestSet(T value) {
        pendingValue = value;
        for (BiConsumer<Option<T>, T> listener : List.copyOf(listeners)) listener.accept(this, value);
    }

    public boolean changed() {
        return !Objects.equals(getter.get(), pendingValue);
    }

    /** Writes the pending value if it changed; true when it did. */
    public boolean applyValue() {
        if (!changed()) return false;
        setter.accept(pendingValue);
        return true;
    }

    public void forgetPendingValue() {
        pendingValue = getter.get();
    }

    public T defaultValue() {
        return defaultValue;
    }

    public boolean available() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void addListener(BiConsumer<Option<T>, T> listener) {
        listeners.add(listener);
    }

    public static class Builder<T> {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private boolean available = true;
        private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Builder<T> listener(BiConsumer<Option<T>, T> listener) {
            listeners.add(listener);
            return this;
        }

        public Option<T> build() {
            return new Option<>(name, description, defaultValue, getter, setter, controller, available, listeners);
        }
    }
}

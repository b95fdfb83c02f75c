// Stand-in for Minecraft's Property, written for this project's callers: a named block state
// property and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Collection<T> getPossibleValues();

    /** The value as written in NBT and state strings. */
    public String getName(T value) {
        return value.toString();
    }
}

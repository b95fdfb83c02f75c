// Stand-in for Minecraft's BooleanProperty, written for this project's callers: a true/false block
// state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public Collection<Boolean> getPossibleValues() {
        return List.of(true, false);
    }
}

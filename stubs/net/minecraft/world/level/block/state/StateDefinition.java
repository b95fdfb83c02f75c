// Stand-in for Minecraft's StateDefinition, written for this project's callers: a block's
// properties and every state they make, one per combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final List<BlockState> states = new ArrayList<>();

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            states.add(new BlockState(owner, values));
        }
        for (BlockState state : states) {
            state.neighbours = states;
        }
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public List<S> getPossibleStates() {
        return (List<S>) states;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Unlike the game's builder, which throws on a duplicate property name, this adds each
         * property unchecked.
         */
        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        /**
         * Takes no default-state function or factory, unlike the game's create, and always makes
         * BlockStates, casting the owner to Block.
         */
        public StateDefinition<O, S> create() {
            return new StateDefinition<>((Block) owner, properties);
        }
    }
}

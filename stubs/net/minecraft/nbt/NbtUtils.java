// Stand-in for Minecraft's NbtUtils, written for this project's callers: block states as NBT
// ({Name, Properties}) and the data version stamp.
package net.minecraft.nbt;

import net.minecraft.world.level.block.Blocks;

import net.minecraft.world.level.block.Block;

import net.minecraft.resources.ResourceLocation;

import net.minecraft.resources.ResourceKey;

import net.minecraft.core.registries.Registries;

import net.minecraft.core.HolderGetter;

import net.minecraft.core.Holder;

import java.util.Optional;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    /** The data version of Minecraft 1.21.1. */
    private static final int DATA_VERSION = 3955;

    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            values.forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The state named by {Name, Properties}; air for an unknown block, defaults for unknown values. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A name that does not parse gives air here, while the game parses it with
        // ResourceLocation.parse, which throws.
        ResourceLocation name = ResourceLocation.tryParse(tag.getString("Name"));
        Optional<? extends Holder<Block>> block = name == null ? Optional.empty()
                : blocks.get(ResourceKey.create(Registries.BLOCK, name));
        if (block.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : block.get().value().getStateDefinition().getProperties()) {
            if (properties.contains(property.getName())) {
                // A value that names none of the possible values silently keeps the default, while
                // the game also logs a warning.
                state = withValue(state, property, properties.getString(property.getName()));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        for (T possible : property.getPossibleValues()) {
            if (property.getName(possible).equals(value)) {
                return state.setValue(property, possible);
            }
        }
        return state;
    }

    /**
     * Always writes the fixed DATA_VERSION, while the game writes the data version of the running
     * game.
     */
    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }
}

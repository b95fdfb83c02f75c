// Stand-in for Minecraft's SynchedEntityData, written for this project's callers: the values an
// entity keeps in step with clients, each item holding its key (id and serializer) and value.
package net.minecraft.network.syncher;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class SynchedEntityData {
    /** The entity's items by id, as its classes define them. */
    private DataItem<?>[] itemsById = new DataItem<?>[0];

    /** Gives the entity an item under the key, at its first value. */
    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        if (accessor.id() >= itemsById.length) itemsById = Arrays.copyOf(itemsById, accessor.id() + 1);
        itemsById[accessor.id()] = new DataItem<>(accessor, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) itemsById[accessor.id()]).getValue();
    }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        ((DataItem<T>) itemsById[accessor.id()]).setValue(value);
    }

    /** Sets the items named by the values; ids this entity has no item for are left out. */
    @SuppressWarnings("unchecked")
    public void assignValues(java.util.List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            if (value.id() >= 0 && value.id() < itemsById.length && itemsById[value.id()] != null) {
                ((DataItem<Object>) itemsById[value.id()]).setValue(value.value());
            }
        }
    }

    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /** A value after its id: its serializer's number, then the value in the serializer's codec. */
        public static DataValue<?> read(RegistryFriendlyByteBuf buf, int id) {
            int serializer = buf.readVarInt();
            EntityDataSerializer<?> found = EntityDataSerializers.getSerializer(serializer);
            if (found == null) throw new IllegalArgumentException("Unknown serializer type " + serializer);
            return read(buf, id, found);
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buf, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buf));
        }

        /** The id byte, the serializer's number, then the value. */
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeByte(id);
            buf.writeVarInt(EntityDataSerializers.getSerializedId(serializer));
            serializer.codec().encode(buf, value);
        }
    }
}

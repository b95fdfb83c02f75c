// Stand-in for Minecraft's SynchedEntityData, written for this project's callers: the values an
// entity keeps in step with clients, each item holding its id, codec and value.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SynchedEntityData {
    /** The entity's items by id; none are defined by the stand-in entities. */
    private final DataItem<?>[] itemsById = new DataItem<?>[0];

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) itemsById[accessor.id()]).getValue();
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
        private final int id;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        private T value;

        public DataItem(int id, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
            this.id = id;
            this.codec = codec;
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public DataValue<T> value() {
            return new DataValue<>(id, codec, value);
        }
    }

    public record DataValue<T>(int id, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
        /** A value after its id: its serializer's number, then the value; none is known here. */
        public static DataValue<?> read(RegistryFriendlyByteBuf buf, int id) {
            int serializer = buf.readVarInt();
            throw new IllegalArgumentException("Unknown serializer type " + serializer);
        }

        /** The id byte, then the value in its codec. */
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeByte(id);
            codec.encode(buf, value);
        }
    }
}

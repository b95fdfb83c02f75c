// Stand-in for Minecraft's FriendlyByteBuf, written for this project's callers: a netty ByteBuf
// (sharing the bytes of the buffer it wraps) with the game's own value formats.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads and writes move only this buffer's own indices, copied from the source when it is wrapped,
 * while the game's FriendlyByteBuf hands every call to the source, so the source's indices move
 * there too.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /** What a compound tag read by readNbt may take. */
    private static final long MAX_NBT_BYTES = 2097152L;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** The bytes after their count as a VarInt. */
    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static byte[] readByteArray(ByteBuf buf, int maxSize) {
        int size = VarInt.read(buf);
        // Fails with IllegalArgumentException here, while the game throws netty's DecoderException
        // for an oversized array, as it also does in readVarIntArray and readLongArray.
        if (size < 0 || size > maxSize) {
            throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        }
        if (size > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("ByteArray of " + size + " bytes with " + buf.readableBytes() + " left");
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        return bytes;
    }

    /** A tag as its type byte and its contents; null goes as the end tag. */
    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            if (tag == null) {
                buf.writeByte(Tag.TAG_END);
            } else {
                NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
            }
        } catch (IOException exception) {
            // The game wraps the IOException in netty's EncoderException instead.
            throw new UncheckedIOException(exception);
        }
    }

    /** Null for the end tag. */
    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeByteArray(this, bytes);
        return this;
    }

    public byte[] readByteArray(int maxSize) {
        return readByteArray(this, maxSize);
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) {
            writeVarInt(value);
        }
        return this;
    }

    public int[] readVarIntArray(int maxSize) {
        int size = readVarInt();
        if (size < 0 || size > maxSize) {
            throw new IllegalArgumentException("VarIntArray with size " + size + " is bigger than allowed " + maxSize);
        }
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = readVarInt();
        }
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long value : values) {
            writeLong(value);
        }
        return this;
    }

    /** Reads into {@code into} when it has the length sent, else into a new array. */
    public long[] readLongArray(long[] into, int maxSize) {
        int size = readVarInt();
        if (into == null || into.length != size) {
            if (size < 0 || size > maxSize) {
                throw new IllegalArgumentException("LongArray with size " + size + " is bigger than allowed " + maxSize);
            }
            into = new long[size];
        }
        for (int i = 0; i < size; i++) {
            into[i] = readLong();
        }
        return into;
    }

    /** The count as a VarInt, then each element. */
    public <T> void writeCollection(Collection<T> collection, BiConsumer<FriendlyByteBuf, T> writer) {
        writeVarInt(collection.size());
        for (T element : collection) {
            writer.accept(this, element);
        }
    }

    public <T> List<T> readList(Function<FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(reader.apply(this));
        }
        return list;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        ResourceLocation.STREAM_CODEC.encode(this, id);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.STREAM_CODEC.decode(this);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        BlockPos.STREAM_CODEC.encode(this, pos);
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.STREAM_CODEC.decode(this);
    }

    /** The constant's ordinal as a VarInt. */
    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt(this, tag);
        return this;
    }

    public CompoundTag readNbt() {
        Tag tag = readNbt(this, NbtAccounter.create(MAX_NBT_BYTES));
        if (tag != null && !(tag instanceof CompoundTag)) {
            // The game throws netty's DecoderException here.
            throw new IllegalArgumentException("Not a compound tag: " + tag);
        }
        return (CompoundTag) tag;
    }
}

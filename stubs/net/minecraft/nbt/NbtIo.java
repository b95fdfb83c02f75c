// Stand-in for Minecraft's NbtIo, written for this project's callers: tags to bytes and back in the
// NBT format (big-endian; a tag is its type id, then for a named one its name, then its contents).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** A gzip stream of the tag as the root, named "". */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            data.writeByte(tag.getId());
            data.writeUTF("");
            tag.write(data);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            if (data.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            data.readUTF();
            return (CompoundTag) readContents(Tag.TAG_COMPOUND, data, accounter);
        }
    }

    /** A tag without a name: its type id, then its contents. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        tag.write(out);
    }

    /** Null for the end tag. */
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // The game's NbtIo gives its EndTag instance here rather than null.
        return type == Tag.TAG_END ? null : readContents(type, in, accounter);
    }

    /** The accounter counts the bytes each value holds, and 4 a list element before a list is read. */
    private static Tag readContents(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        // Only the values' own bytes are counted, and nesting depth has no limit, while the game's
        // accounter also charges a fixed size for each tag and fails past a depth of 512.
        switch (type) {
            case Tag.TAG_BYTE:
                accounter.accountBytes(1);
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_STRING: {
                String value = in.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int size = in.readInt();
                accounter.accountBytes(size);
                byte[] data = new byte[size];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int size = in.readInt();
                accounter.accountBytes(4L * size);
                int[] data = new int[size];
                for (int i = 0; i < size; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_INT:
                accounter.accountBytes(4);
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(8);
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(4);
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(8);
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                if (size < 0) {
                    throw new IOException("Negative list size " + size);
                }
                accounter.accountBytes(4L * size);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readContents(elementType, in, accounter));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = in.readByte(); entryType != Tag.TAG_END; entryType = in.readByte()) {
                    String key = in.readUTF();
                    accounter.accountBytes(2L * key.length());
                    compound.put(key, readContents(entryType, in, accounter));
                }
                return compound;
            }
            default:
                // Short and long array tags, which the game's NBT reads, fail here as unknown
                // types.
                throw new IOException("Unknown tag type " + type);
        }
    }
}

// Stand-in for Minecraft's ByteArrayTag, written for this project's callers: a tag holding an array
// of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Gives only the count, unlike the game's ByteArrayTag, whose text lists each byte in
        // SNBT, as [B;1B,2B].
        return "[B;" + data.length + " bytes]";
    }
}

// Stand-in for Minecraft's Tag, written for this project's callers: a value of the NBT format,
// which knows its type id and writes its contents.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    /** The contents, without the type id (NbtIo writes it). */
    void write(DataOutput out) throws IOException;

    /** A copy that shares nothing mutable with this tag; values that cannot change are their own copy. */
    default Tag copy() {
        return this;
    }
}

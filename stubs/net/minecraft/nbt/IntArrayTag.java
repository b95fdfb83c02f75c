// Stand-in for Minecraft's IntArrayTag, written for this project's callers: a tag holding an array
// of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int value : data) {
            out.writeInt(value);
        }
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(data, tag.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Gives the list form of Arrays.toString, as [1, 2], where the game's IntArrayTag gives
        // SNBT, as [I;1,2].
        return Arrays.toString(data);
    }
}

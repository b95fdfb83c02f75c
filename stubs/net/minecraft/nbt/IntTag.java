// Stand-in for Minecraft's IntTag, written for this project's callers: a tag holding one int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}

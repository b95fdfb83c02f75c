// Stand-in for Minecraft's ListTag, written for this project's callers: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    /** The type of the elements; the first element added sets it. */
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    byte getElementType() {
        return type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(out);
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    /** A tag of another type than the elements' is refused. */
    @Override
    public void add(int index, Tag tag) {
        if (tag.getId() == TAG_END || !list.isEmpty() && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    /** An empty compound when the element is no compound. */
    public CompoundTag getCompound(int index) {
        return list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** 0 when the element is no int. */
    public int getInt(int index) {
        return list.get(index) instanceof IntTag tag ? tag.value() : 0;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return copy;
    }

    /** 0 when the element is no double. */
    public double getDouble(int index) {
        return list.get(index) instanceof DoubleTag tag ? tag.value() : 0.0;
    }

    /** 0 when the element is no float. */
    public float getFloat(int index) {
        return list.get(index) instanceof FloatTag tag ? tag.value() : 0.0F;
    }
}

// Stand-in for Minecraft's CompoundTag, written for this project's callers: tags by name.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Each entry as type id, name and contents, then the end tag. */
    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    /** Returns the tag the name held before. */
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    /** As four ints, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 stands for any number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == 99 && tag instanceof NumericTag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.getAsByteArray() : new byte[0];
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) {
        int[] ints = getIntArray(key);
        if (ints.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + ints.length + ".");
        }
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    /** An empty compound unless the name holds one. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    // The number getters read any numeric tag and give 0 for a missing name or another tag.

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.getAsNumber() : 0;
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    /** An empty list unless the name holds a list of {@code type} (or an empty list). */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Gives the map's text, as {name=value, ...}, where the game's CompoundTag gives SNBT, as
        // {name:value,...}.
        return tags.toString();
    }
}

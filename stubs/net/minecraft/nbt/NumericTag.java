// Stand-in for Minecraft's NumericTag, written for this project's callers: a tag holding a number,
// read by CompoundTag's number getters whatever its own type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();
}

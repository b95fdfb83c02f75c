// Stand-in for Minecraft's PalettedContainerRO, written for this project's callers: a read-only
// cube of values.
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}

// Stand-in for Minecraft's PalettedContainer, written for this project's callers: a cube of
// values (16^3 block states or 4^3 biomes of a section), held in a plain array.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    /** A cube of the given edge filled with one value. */
    public PalettedContainer(int size, T fill) {
        this.size = size;
        this.values = new Object[size * size * size];
        java.util.Arrays.fill(values, fill);
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }
}

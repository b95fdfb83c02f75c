// Stand-in for Minecraft's DataLayer, written for this project's callers: one light level (0-15)
// per block of a 16^3 section, two to a byte; empty until a value is set.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        if (data == null) {
            return 0;
        }
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 0xF;
    }

    public void set(int x, int y, int z, int value) {
        if (data == null) {
            data = new byte[2048];
        }
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(0xF << shift) | (value & 0xF) << shift);
    }

    public boolean isEmpty() {
        return data == null;
    }
}

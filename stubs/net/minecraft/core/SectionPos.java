// Stand-in for Minecraft's SectionPos, written for this project's callers: the 16x16x16 section
// of a level, which packs into a long (22 bits of X, 22 of Z, 20 of Y).
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private static final long XZ_MASK = (1L << 22) - 1;
    private static final long Y_MASK = (1L << 20) - 1;

    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** The section holding the block. */
    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int y) {
        return new SectionPos(chunk.x, y, chunk.z);
    }

    public static int x(long packed) {
        return (int) (packed >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    /** The lowest block of the section. */
    public BlockPos origin() {
        return new BlockPos(getX() << 4, getY() << 4, getZ() << 4);
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public static long asLong(int x, int y, int z) {
        return (x & XZ_MASK) << 42 | (z & XZ_MASK) << 20 | y & Y_MASK;
    }
}

// Stand-in for Minecraft's AABB, written for this project's callers: an axis-aligned box.
package net.minecraft.world.phys;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** The corners may come in either order. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    /** The block's box. */
    public AABB(net.minecraft.core.BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    /** Whether the boxes overlap (touching faces do not count). */
    public boolean intersects(AABB other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    /** Whether the point is inside (the lower faces count, the upper ones do not). */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /** Grown by {@code amount} on every side. */
    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(net.minecraft.core.BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Grown on the side of each component of the vector by its length. */
    public AABB expandTowards(Vec3 vector) {
        return new AABB(minX + Math.min(0.0, vector.x), minY + Math.min(0.0, vector.y), minZ + Math.min(0.0, vector.z),
                maxX + Math.max(0.0, vector.x), maxY + Math.max(0.0, vector.y), maxZ + Math.max(0.0, vector.z));
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public double min(net.minecraft.core.Direction.Axis axis) {
        return axis.choose(minX, minY, minZ);
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }
}

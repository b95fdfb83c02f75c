// Stand-in for Sable, written for this project's callers: a box in the world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
        implements BoundingBox3dc {
    /** The world box around a box of plot blocks (bounds inclusive) under a baked pose: its eight corners moved. */
    public static BoundingBox3d around(BoundingBox3ic blocks, Matrix4d pose) {
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            pose.transformPosition(corner.set((i & 1) == 0 ? blocks.minX() : blocks.maxX() + 1,
                    (i & 2) == 0 ? blocks.minY() : blocks.maxY() + 1, (i & 4) == 0 ? blocks.minZ() : blocks.maxZ() + 1));
            min.min(corner);
            max.max(corner);
        }
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    @Override
    public AABB toMojang() {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

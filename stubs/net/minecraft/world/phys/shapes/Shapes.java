// Stand-in for Minecraft's Shapes, written for this project's callers: the empty and full shapes,
// boxes, movement of a box against shapes along one axis, and whether two touching faces close
// the gap between them.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** How far the box can move along the axis (up to {@code distance}) before it meets a shape. */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        for (VoxelShape shape : shapes) {
            for (AABB wall : shape.toAabbs()) {
                if (Math.abs(distance) < 1.0E-7) return 0.0;
                if (!overlapsAcross(axis, box, wall)) continue;
                if (distance > 0.0 && wall.min(axis) >= box.max(axis) - 1.0E-7) {
                    distance = Math.min(distance, wall.min(axis) - box.max(axis));
                } else if (distance < 0.0 && wall.max(axis) <= box.min(axis) + 1.0E-7) {
                    distance = Math.max(distance, wall.max(axis) - box.min(axis));
                }
            }
        }
        return distance;
    }

    private static boolean overlapsAcross(Direction.Axis axis, AABB a, AABB b) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other == axis) continue;
            if (a.max(other) <= b.min(other) + 1.0E-7 || a.min(other) >= b.max(other) - 1.0E-7) return false;
        }
        return true;
    }

    /**
     * Whether two faces meeting at a block boundary leave no gap: together they cover the whole
     * face (here when one of them alone covers it).
     */
    public static boolean faceShapeOccludes(VoxelShape first, VoxelShape second) {
        return coversFace(first) || coversFace(second);
    }

    private static boolean coversFace(VoxelShape shape) {
        for (AABB box : shape.toAabbs()) {
            int full = 0;
            for (Direction.Axis axis : Direction.Axis.values()) {
                if (box.min(axis) <= 0.0 && box.max(axis) >= 1.0) full++;
            }
            // A face shape is flat on one axis and spans the other two.
            if (full >= 2) return true;
        }
        return false;
    }
}

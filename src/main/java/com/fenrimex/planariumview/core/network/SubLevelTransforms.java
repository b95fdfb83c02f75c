/*
 * Converts 4x4 double matrices to and from NBT double lists, checking them on read, and derives
 * from a matrix either the inverse of its rotation or the world box that encloses a transformed
 * local box. write stores the 16 values in the order Matrix4dc.get(double[]) gives them
 * (column-major in JOML), and read passes them back through Matrix4d.set(double[]) in the same
 * order, so a written list reads back as the same matrix.
 */
package com.fenrimex.planariumview.core.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelTransforms {
    private SubLevelTransforms() {}

    public static Quaterniond inverseRotation(Matrix4dc anchor) {
        // getUnnormalizedRotation extracts the rotation even when the matrix also scales;
        // normalize removes that scale, and the conjugate of a unit quaternion is its inverse.
        return anchor.getUnnormalizedRotation(new Quaterniond()).normalize().conjugate();
    }

    public static ListTag write(Matrix4dc matrix) {
        ListTag tag = new ListTag();
        for (double value : matrix.get(new double[16])) {
            tag.add(DoubleTag.valueOf(value));
        }
        return tag;
    }

    public static Matrix4d read(CompoundTag tag, String key) {
        // getList yields an empty list when the key is missing or holds another tag type, so such
        // input fails the size check below.
        ListTag values = tag.getList(key, Tag.TAG_DOUBLE);
        if (values.size() != 16) {
            throw new IllegalArgumentException("Invalid sub-level transform");
        }
        double[] matrix = new double[16];
        for (int i = 0; i < 16; i++) {
            matrix[i] = values.getDouble(i);
            // Each element is checked, so any NaN or infinity rejects the whole matrix.
            if (!Double.isFinite(matrix[i])) {
                throw new IllegalArgumentException("Non-finite sub-level transform");
            }
        }
        Matrix4d result = new Matrix4d().set(matrix);
        // A determinant this close to zero means the matrix has no usable inverse.
        if (Math.abs(result.determinant()) < 1.0E-12) {
            throw new IllegalArgumentException("Singular sub-level transform");
        }
        return result;
    }

    public static AABB bounds(Matrix4dc matrix, AABB local) {
        // Starting min at +infinity and max at -infinity lets the first corner set both.
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        Vector3d point = new Vector3d();
        // Bits 0, 1 and 2 of i choose min or max on X, Y and Z, giving all eight corners; i = 5
        // (binary 101) gives maxX, minY, maxZ. All corners are needed because a rotation can carry
        // any of them to the extreme.
        for (int i = 0; i < 8; i++) {
            matrix.transformPosition(point.set(
                    (i & 1) == 0 ? local.minX : local.maxX,
                    (i & 2) == 0 ? local.minY : local.maxY,
                    (i & 4) == 0 ? local.minZ : local.maxZ));
            min.min(point);
            max.max(point);
        }
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }
}

/*
 * Tests SubLevelTransforms in two ways: the box that encloses a transformed box, and writing a
 * matrix into a tag and reading it back.
 */
package com.fenrimex.planariumview.core.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4d;
import org.junit.jupiter.api.Test;

class SubLevelTransformsTest {
    @Test
    void boundsEncloseTheTurnedCorners() {
        // A quarter turn about Y takes (x, z) to (z, -x), then the anchor moves it 10 along X.
        Matrix4d anchor = new Matrix4d().translation(10, 0, 0).rotateY(Math.PI / 2);
        // JOML applies the rotation first. Corners with x 0..1 and z 0..3 turn to x 0..3 and z
        // −1..0, then shift to x 10..13; Y stays 0..2.
        AABB box = SubLevelTransforms.bounds(anchor, new AABB(0, 0, 0, 1, 2, 3));
        assertArrayEquals(new double[]{10, 0, -1, 13, 2, 0},
                new double[]{box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}, 1e-9);
    }

    @Test
    void transformsTravelInATagAndFlatOrMissingOnesAreRefused() {
        Matrix4d anchor = new Matrix4d().translation(10, 0, 0).rotateY(Math.PI / 2);
        CompoundTag tag = new CompoundTag();
        tag.put("anchor", SubLevelTransforms.write(anchor));
        // Scaling Y by 0 flattens the matrix, and read refuses it just as it refuses a key the tag
        // lacks.
        tag.put("flat", SubLevelTransforms.write(new Matrix4d().scale(1, 0, 1)));
        // The matrix read back equals the written one exactly.
        assertEquals(anchor, SubLevelTransforms.read(tag, "anchor"));
        assertThrows(IllegalArgumentException.class, () -> SubLevelTransforms.read(tag, "flat"));
        assertThrows(IllegalArgumentException.class, () -> SubLevelTransforms.read(tag, "missing"));
    }
}

package com.fenrimex.planariumview.client.scenery;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * Frustum culling for scenery render data: bounding boxes are read from the mesh vertex
 * positions and tested, with a small margin, against the planes of the current pose and
 * projection.
 */
final class SceneryFrustum {
    /** Padding added to each side of a box before testing it. */
    private static final float MARGIN = 1f;

    /**
     * Reused every frame; meaningful only after update has set it.
     */
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Matrix4f matrix = new Matrix4f();
    private boolean valid;

    /** An inverted box that any included vertex widens. */
    static float[] emptyBox() {
        // Order is min x, y, z then max x, y, z; until widened it fails known(), so it is never
        // culled.
        return new float[] {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY};
    }

    /** Widens the box to hold every vertex position of the mesh. */
    static void include(float[] box, MeshData mesh) {
        // A null box has nothing to widen.
        if (box == null) {
            return;
        }
        MeshData.DrawState state = mesh.drawState();
        int stride = state.format().getVertexSize();
        int offset = state.format().getOffset(VertexFormatElement.POSITION);
        // Without a position element the box stays as it is.
        if (offset < 0) {
            return;
        }
        // A duplicate, so reading moves neither the mesh buffer's position nor its byte order.
        ByteBuffer vertices = mesh.vertexBuffer().duplicate()
                .order(ByteOrder.nativeOrder());
        int base = vertices.position();
        for (int vertex = 0; vertex < state.vertexCount(); vertex++) {
            // Absolute reads from the buffer's start; with stride 28 and offset 0, vertex 3 begins
            // at base + 84, and x, y, z are consecutive floats.
            int at = base + vertex * stride + offset;
            float x = vertices.getFloat(at);
            float y = vertices.getFloat(at + 4);
            float z = vertices.getFloat(at + 8);
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.min(box[2], z);
            box[3] = Math.max(box[3], x);
            box[4] = Math.max(box[4], y);
            box[5] = Math.max(box[5], z);
        }
    }

    static final int OUTSIDE = 0;
    static final int INTERSECT = 1;
    static final int INSIDE = 2;

    /** Rebuilds the camera planes for this frame; false when nothing changed. */
    boolean update(Matrix4f pose, Matrix4f projection) {
        // Projection times pose; a match within 1e-6 per element keeps the old planes.
        Matrix4f next = new Matrix4f(projection).mul(pose);
        if (valid && next.equals(matrix, 1e-6f)) {
            return false;
        }
        matrix.set(next);
        frustum.set(matrix, false);
        valid = true;
        return true;
    }

    /**
     * Forces the next update to rebuild the planes even for an equal matrix.
     */
    void invalidate() {
        valid = false;
    }

    /**
     * Classifies the padded box as {@link #OUTSIDE}, {@link #INTERSECT} or {@link #INSIDE};
     * unknown boxes count as intersecting.
     */
    int classify(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Empty, inverted or non-finite boxes are never culled.
        if (!known(minX, minY, minZ, maxX, maxY, maxZ)) {
            return INTERSECT;
        }
        // Each side grows by MARGIN; a box from 0 to 16 is tested as -1 to 17.
        int result = frustum.intersectAab(
                minX - MARGIN, minY - MARGIN, minZ - MARGIN,
                maxX + MARGIN, maxY + MARGIN, maxZ + MARGIN);
        if (result == FrustumIntersection.INSIDE) {
            return INSIDE;
        }
        // Any other result means the box is outside.
        return result == FrustumIntersection.INTERSECT ? INTERSECT : OUTSIDE;
    }

    boolean visible(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        if (!known(minX, minY, minZ, maxX, maxY, maxZ)) {
            return true;
        }
        return frustum.testAab(minX - MARGIN, minY - MARGIN, minZ - MARGIN,
                maxX + MARGIN, maxY + MARGIN, maxZ + MARGIN);
    }

    boolean visible(float[] box) {
        // A null box counts as visible.
        return box == null || visible(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    static boolean known(float[] box) {
        return box != null && known(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    private static boolean known(float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ) {
        return minX <= maxX && minY <= maxY && minZ <= maxZ
                && Float.isFinite(minX) && Float.isFinite(minY) && Float.isFinite(minZ)
                && Float.isFinite(maxX) && Float.isFinite(maxY) && Float.isFinite(maxZ);
    }
}

package com.fenrimex.planariumview.client.scenery;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * Recale les sommets d'un mesh sur la grille des blocs geants du panorama.
 */
final class GridSnap {
    private GridSnap() {}

    /** Taille d'un bloc geant et decalages de la grille. */
    private static final double GIANT = 32.160804748535156;
    /**
     * Offsets are used as given. Snapping keeps the spacing of GIANT from these origins.
     */
    private static final double OFFSET_XZ = -0.08040201007421288;
    private static final double OFFSET_Y = -25.080402010074213;

    /** Maille visee : 1/4096 de bloc geant. */
    private static final double STEPS = 4096.0;

    /** Epaississement des quads scelles, contre le z-fight. */
    private static final float SEAL = 0.0039258795F;

    private static float snap(float value, double offset) {
        double block = (value - offset) / GIANT;
        // For example, a point 0.3 GIANT past offset gives 1228.8 steps, rounded to 1229.
        // Math.rint rounds ties to even.
        return (float) (offset + Math.rint(block * STEPS) / STEPS * GIANT);
    }

    /** Recale les positions d'un mesh sur la grille, sans le sceller. */
    static void snapMesh(MeshData mesh) {
        snapMesh(mesh, false);
    }

    /**
     * Recale les positions d'un mesh sur la grille. Avec {@code seal}, chaque
     * quad est en plus un peu agrandi dans son plan.
     */
    static void snapMesh(MeshData mesh, boolean seal) {
        MeshData.DrawState state = mesh.drawState();
        int stride = state.format().getVertexSize();
        int offset = state.format().getOffset(VertexFormatElement.POSITION);
        // A format without position leaves the mesh untouched.
        if (offset < 0) return;
        // duplicate() leaves the caller's buffer position unchanged but writes into the same
        // memory. Vertex floats are in native byte order.
        java.nio.ByteBuffer vertices = mesh.vertexBuffer().duplicate().order(java.nio.ByteOrder.nativeOrder());
        // Indexes are absolute from the buffer's current position.
        int base = vertices.position();
        for (int vertex = 0; vertex < state.vertexCount(); vertex++) {
            int at = base + vertex * stride + offset;
            vertices.putFloat(at, snap(vertices.getFloat(at), OFFSET_XZ));
            vertices.putFloat(at + 4, snap(vertices.getFloat(at + 4), OFFSET_Y));
            vertices.putFloat(at + 8, snap(vertices.getFloat(at + 8), OFFSET_XZ));
        }
        // Sealing applies only to QUADS meshes. Sealed vertices then sit off the grid by up to
        // SEAL per edge.
        if (!seal || state.mode() != com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS) return;
        seal(vertices, base, stride, offset, state.vertexCount());
    }

    private static void seal(java.nio.ByteBuffer vertices, int base, int stride, int offset, int count) {
        float[] x = new float[4];
        float[] y = new float[4];
        float[] z = new float[4];
        // Trailing vertices that do not make a full quad are left as snapped.
        for (int quad = 0; quad + 3 < count; quad += 4) {
            for (int i = 0; i < 4; i++) {
                int at = base + (quad + i) * stride + offset;
                x[i] = vertices.getFloat(at);
                y[i] = vertices.getFloat(at + 4);
                z[i] = vertices.getFloat(at + 8);
            }
            // Chaque sommet s'ecarte de ses deux voisins le long des aretes :
            // le quad grandit un peu dans son plan.
            for (int i = 0; i < 4; i++) {
                float mx = 0;
                float my = 0;
                float mz = 0;
                // These are the previous and next corners with wraparound. For i = 0 they are 3
                // and 1.
                for (int other : new int[] { (i + 3) & 3, (i + 1) & 3 }) {
                    float dx = x[i] - x[other];
                    float dy = y[i] - y[other];
                    float dz = z[i] - z[other];
                    float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // A degenerate edge adds no push. If both edges are degenerate, the vertex
                    // does not move.
                    if (length < 1.0e-4f) continue;
                    mx += dx / length;
                    my += dy / length;
                    mz += dz / length;
                }
                int at = base + (quad + i) * stride + offset;
                // Each side grows by SEAL at both ends, one grid step in total. On a square corner
                // the vertex moves about 1.41 SEAL.
                vertices.putFloat(at, x[i] + mx * SEAL);
                vertices.putFloat(at + 4, y[i] + my * SEAL);
                vertices.putFloat(at + 8, z[i] + mz * SEAL);
            }
        }
    }
}

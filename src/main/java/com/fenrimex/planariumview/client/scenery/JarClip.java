package com.fenrimex.planariumview.client.scenery;

/**
 * Decoupe la geometrie aux parois du bocal et n'en garde que ce qui est hors
 * du bocal.
 */
public final class JarClip {
    /** L'interieur du bocal, 32 blocs de structure de cote. */
    public static final net.minecraft.world.phys.AABB INTERIOR = new net.minecraft.world.phys.AABB(0, 0, 0, 32, 32, 32);
    /**
     * Limits come in min/max pairs per axis. plane / 2 picks x, y or z, and plane % 2 picks min or
     * max.
     */
    private static final double[] LIMITS = {0, 32, 0, 32, 0, 32};

    private JarClip() {}

    /** Un sommet en gardant ce qu'il faut pour recouper n'importe quel attribut. */
    public static final class Vertex {
        /** position x y z, rgba, uv, uv1, uv2, normale */
        final float[] data;
        /** sa place dans le bocal, en pas de structure */
        final org.joml.Vector3d jar;

        public Vertex(float[] data, org.joml.Matrix4dc toJar) {
            // data keeps the original position; only jar is expressed in jar coordinates.
            this(data, toJar.transformPosition(new org.joml.Vector3d(data[0], data[1], data[2])));
        }

        private Vertex(float[] data, org.joml.Vector3d jar) {
            this.data = data;
            this.jar = jar;
        }

        private Vertex lerp(Vertex other, double t) {
            // The layout is 16 floats: xyz 0-2, rgba 3-6, uv 7-8, uv1 9-10, uv2 11-12, normal
            // 13-15.
            float[] next = new float[16];
            for (int i = 0; i < next.length; i++) {
                // uv1/uv2 sont des entiers : on prend le plus proche au lieu d'interpoler.
                next[i] = (i >= 9 && i <= 12) ? (t < 0.5 ? data[i] : other.data[i])
                        : (float) (data[i] + (other.data[i] - data[i]) * t);
            }
            // jar is interpolated with the same t, so later planes see the cut point.
            return new Vertex(next, new org.joml.Vector3d(jar).lerp(other.jar, t));
        }

        public void emit(com.mojang.blaze3d.vertex.VertexConsumer out) {
            out.addVertex(data[0], data[1], data[2])
                    .setColor(Math.round(data[3]), Math.round(data[4]), Math.round(data[5]), Math.round(data[6]))
                    .setUv(data[7], data[8]).setUv1((int) data[9], (int) data[10]).setUv2((int) data[11], (int) data[12])
                    .setNormal(data[13], data[14], data[15]);
        }
    }

    /**
     * Donne en quads la partie d'un quad hors du bocal. Un quad a cheval est
     * decoupe sur ses deux triangles.
     */
    public static void quad(java.util.List<Vertex> vertices, java.util.function.Consumer<java.util.List<Vertex>> output) {
        // Un quad entierement au-dela d'une paroi passe tel quel.
        for (int plane = 0; plane < 6; plane++) {
            int side = plane;
            // A quad on or beyond a single wall is kept whole. A quad fully inside goes to
            // triangle and yields nothing.
            if (vertices.stream().allMatch(vertex -> distance(vertex, side) <= 0)) {
                output.accept(vertices);
                return;
            }
        }
        // This expects 4 vertices and splits along the 0-2 diagonal.
        triangle(java.util.List.of(vertices.get(0), vertices.get(1), vertices.get(2)), output);
        triangle(java.util.List.of(vertices.get(2), vertices.get(3), vertices.get(0)), output);
    }

    /**
     * Sutherland-Hodgman : a chaque paroi, ce qui depasse sort en quads (dernier
     * sommet repete), le reste passe a la paroi suivante.
     */
    private static void triangle(java.util.List<Vertex> polygon, java.util.function.Consumer<java.util.List<Vertex>> output) {
        // Clipping stops early once nothing is left inside.
        for (int plane = 0; plane < 6 && !polygon.isEmpty(); plane++) {
            java.util.List<Vertex> outside = half(polygon, plane, false);
            for (int i = 1; i + 1 < outside.size(); i++) {
                // Each outside piece is fanned from its first vertex and emitted as a quad with
                // the last vertex repeated, so output always has 4 vertices. A pentagon gives 3
                // quads.
                output.accept(java.util.List.of(outside.get(0), outside.get(i), outside.get(i + 1), outside.get(i + 1)));
            }
            // Only the inside part goes on to the next wall, so a piece beyond two walls is
            // emitted once.
            polygon = half(polygon, plane, true);
        }
    }

    private static java.util.List<Vertex> half(java.util.List<Vertex> polygon, int plane, boolean inside) {
        java.util.List<Vertex> result = new java.util.ArrayList<>();
        Vertex previous = polygon.getLast();
        // The sign flip lets the same code keep either side. Points exactly on the plane count as
        // kept on both sides.
        double before = distance(previous, plane) * (inside ? 1 : -1);
        for (Vertex vertex : polygon) {
            double after = distance(vertex, plane) * (inside ? 1 : -1);
            // Une arete coupe le plan si ses deux extremites sont de part et d'autre.
            if ((before >= 0) != (after >= 0)) {
                // For example, before = 2 and after = -1 gives t = 2/3.
                result.add(previous.lerp(vertex, before / (before - after)));
            }
            if (after >= 0) result.add(vertex);
            previous = vertex;
            before = after;
        }
        return result;
    }

    /** Distance a une paroi du bocal : positive du cote interieur, negative au-dela. */
    private static double distance(Vertex vertex, int plane) {
        // For example, jar x = 35 against plane 1 (x max) gives (35 - 32) * -1 = -3, which is
        // beyond the wall.
        return (vertex.jar.get(plane / 2) - LIMITS[plane]) * (plane % 2 == 0 ? 1 : -1);
    }
}

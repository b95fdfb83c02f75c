// Stand-in for Mojang's (blaze3d) VertexSorting, written for this project's callers: the order in
// which quads are drawn, farthest first from a point.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    /** Indices of the given quad centres in drawing order. */
    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    /** Quads farthest by the function first. */
    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> function.apply(centroids[i])).reversed())
                .mapToInt(Integer::intValue).toArray();
    }

    static VertexSorting byDistance(Vector3f origin) {
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> origin.distanceSquared(centroids[i])).reversed())
                .mapToInt(Integer::intValue).toArray();
    }

    /** How far a quad centre is, by some measure. */
    interface DistanceFunction {
        float apply(Vector3f centroid);
    }
}

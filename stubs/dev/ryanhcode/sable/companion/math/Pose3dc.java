// Stand-in for Sable, written for this project's callers: a sub-level's pose, read only.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;

public interface Pose3dc {
    /** Writes into the matrix the map from plot space to the world, and returns it. */
    Matrix4d bakeIntoMatrix(Matrix4d dest);
}

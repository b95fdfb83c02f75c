// Stand-in for Sable, written for this project's callers: a sub-level's pose. The plot point
// rotationPoint sits at position in the world, turned by orientation about it.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Pose3d implements Pose3dc {
    public final Vector3d position = new Vector3d();
    public final Quaterniond orientation = new Quaterniond();
    public final Vector3d rotationPoint = new Vector3d();

    @Override
    public Matrix4d bakeIntoMatrix(Matrix4d dest) {
        return dest.translation(position).rotate(orientation)
                .translate(-rotationPoint.x, -rotationPoint.y, -rotationPoint.z);
    }
}

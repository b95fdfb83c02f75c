package com.fenrimex.planariumview.client.scenery;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

/**
 * Holds the scenery camera and its view-to-world transform while a scenery frame renders.
 */
final class SceneryClip {
    /** View space to world transform while rendering: camera translation times the inverse view. */
    static Matrix4d fromView;

    /** The scenery camera's position while rendering. */
    static Vec3 camera;

    private SceneryClip() {
    }

    /**
     * Pair with end; fromView and camera hold values only between the two calls.
     */
    static void begin(Camera sceneryCamera, Matrix4f view) {
        camera = sceneryCamera.getPosition();
        // The inverse view is applied first, giving camera-relative offsets; the translation then
        // adds the camera position back.
        fromView = new Matrix4d().translation(camera.x, camera.y, camera.z)
            .mul(new Matrix4d(view).invert());
    }

    static void end() {
        fromView = null;
        camera = null;
    }
}

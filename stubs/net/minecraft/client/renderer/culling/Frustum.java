// Stand-in for Minecraft's Frustum, written for this project's callers: the view volume of a frame,
// handed on as is.
package net.minecraft.client.renderer.culling;

import org.joml.Matrix4f;

public class Frustum {
    private final Matrix4f modelView;
    private final Matrix4f projection;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        this.modelView = new Matrix4f(modelView);
        this.projection = new Matrix4f(projection);
    }
}

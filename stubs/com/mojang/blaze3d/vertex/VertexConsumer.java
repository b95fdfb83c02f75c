// Stand-in for Mojang's (blaze3d) VertexConsumer, written for this project's callers: the sink
// vertices are written into, one attribute call after another, with the game's helpers that
// feed a baked quad or a transformed vertex through those calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay,
                           int packedLight, float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(packedOverlay);
        setLight(packedLight);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** An ARGB colour. */
    default VertexConsumer setColor(int color) {
        return setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x, at.y, at.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }

    /**
     * The quad's four block-format vertices (position, ABGR colour, uv, light, packed normal),
     * moved by the pose and tinted, each with its own brightness and light.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
                             float blue, float alpha, int[] packedLights, int packedOverlay, boolean readAlpha) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        Vector3f normal = pose.normal().transform(new Vector3f(quad.getDirection() == null ? 0 : quad.getDirection().getStepX(),
                quad.getDirection() == null ? 1 : quad.getDirection().getStepY(),
                quad.getDirection() == null ? 0 : quad.getDirection().getStepZ()));
        for (int i = 0; i < 4; i++) {
            int at = i * stride;
            Vector3f position = pose.pose().transformPosition(Float.intBitsToFloat(vertices[at]),
                    Float.intBitsToFloat(vertices[at + 1]), Float.intBitsToFloat(vertices[at + 2]), new Vector3f());
            int abgr = vertices[at + 3];
            float r = (abgr & 255) / 255.0F * brightness[i] * red;
            float g = (abgr >> 8 & 255) / 255.0F * brightness[i] * green;
            float b = (abgr >> 16 & 255) / 255.0F * brightness[i] * blue;
            float a = readAlpha ? (abgr >>> 24) / 255.0F * alpha : alpha;
            int color = (int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
            addVertex(position.x, position.y, position.z, color, Float.intBitsToFloat(vertices[at + 4]),
                    Float.intBitsToFloat(vertices[at + 5]), packedOverlay, packedLights[i], normal.x, normal.y, normal.z);
        }
    }
}

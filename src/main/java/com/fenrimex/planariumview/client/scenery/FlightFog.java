package com.fenrimex.planariumview.client.scenery;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Splits a transform into a translation-free model-view and a chunk offset, so that
 * far-ring sections are drawn like chunk sections: rotation in the matrix, position
 * in the offset.
 */
public final class FlightFog {

    /** Model-view + float draw offset, sharing one eye space. */
    public record Frame(Matrix4f modelView, Vector3f chunkOffset) {

        public Frame section(int x, int y, int z) {
            return new Frame(modelView, new Vector3f(chunkOffset).add(x, y, z));
        }
    }

    private FlightFog() {}

    /** Split of a transform; the given matrix is not modified. */
    public static Frame frame(Matrix4f modelView) {
        // Rotation and scale kept, translation zeroed.
        Matrix4f scaled = new Matrix4f(modelView).setTranslation(0.0F, 0.0F, 0.0F);
        Vector3f offset = modelView.getTranslation(new Vector3f());
        // Translation brought back into the space before the rotation.
        new Matrix4f(scaled).invertAffine().transformDirection(offset);
        offset.set(snap(offset.x), snap(offset.y), snap(offset.z));
        return new Frame(scaled, offset);
    }

    /** Rounds to a multiple of 1/32768. */
    private static float snap(float value) {
        // Example: 0.1 becomes round(3276.8) = 3277, so 3277 / 32768, about 0.100006.
        return Math.round(value * 32768.0F) / 32768.0F;
    }
}

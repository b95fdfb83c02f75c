// Stand-in for Minecraft's Mth, written for this project's callers: math helpers.
package net.minecraft.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final Vector3f Y_AXIS = new Vector3f(0.0F, 1.0F, 0.0F);

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** The lerp with delta clamped to 0..1. */
    public static double clampedLerp(double start, double end, double delta) {
        return delta < 0.0 ? start : delta > 1.0 ? end : lerp(delta, start, end);
    }

    public static double frac(double value) {
        return value - Math.floor(value);
    }

    /** An angle in degrees brought into -180..180. */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Interpolates two angles in degrees the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /** Moves an angle in degrees toward another by at most {@code step}, the short way round. */
    public static float approachDegrees(float current, float target, float step) {
        float difference = wrapDegrees(target - current);
        return current + clamp(difference, -step, step);
    }

    /** The part of a rotation turning about the axis (its twist). */
    public static Quaternionf rotationAroundAxis(Vector3f axis, Quaternionf rotation, Quaternionf result) {
        float dot = axis.dot(rotation.x, rotation.y, rotation.z);
        return result.set(axis.x * dot, axis.y * dot, axis.z * dot, rotation.w).normalize();
    }
}

// Stand-in for Mojang's (blaze3d) Uniform, written for this project's callers: a shader uniform
// that keeps the floats set into it.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

public class Uniform {
    private final FloatBuffer values;

    public Uniform(int count) {
        this.values = FloatBuffer.allocate(count);
    }

    public FloatBuffer getFloatBuffer() {
        return values;
    }

    public void set(float x, float y, float z) {
        values.put(0, x).put(1, y).put(2, z);
    }

    public void set(org.joml.Vector3f vector) {
        set(vector.x, vector.y, vector.z);
    }

    public void upload() {
    }
}

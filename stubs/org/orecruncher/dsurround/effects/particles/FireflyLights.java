// Stand-in for Dynamic Surroundings, written for this project's callers: the glows of the fireflies
// rendered in a frame, drawn as one batch of quads after the particles.
package org.orecruncher.dsurround.effects.particles;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public final class FireflyLights {
    private static final List<double[]> LIGHTS = new ArrayList<>();
    private static int drawn;

    private FireflyLights() {
    }

    public static void add(double x, double y, double z, float r, float g, float b, float a) {
        LIGHTS.add(new double[] {x, y, z, r, g, b, a});
    }

    public static void draw(Tesselator tesselator) {
        if (LIGHTS.isEmpty()) return;
        BufferBuilder buffer = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        drawLights(buffer);
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void drawLights(BufferBuilder buffer) {
        float radius = 1.75F;
        for (double[] light : LIGHTS) {
            int[] color = {(int) (light[3] * 255), (int) (light[4] * 255), (int) (light[5] * 255), (int) (light[6] * 255)};
            buffer.addVertex((float) light[0] - radius, (float) light[1], (float) light[2] - radius).setColor(color[0], color[1], color[2], color[3]);
            buffer.addVertex((float) light[0] - radius, (float) light[1], (float) light[2] + radius).setColor(color[0], color[1], color[2], color[3]);
            buffer.addVertex((float) light[0] + radius, (float) light[1], (float) light[2] + radius).setColor(color[0], color[1], color[2], color[3]);
            buffer.addVertex((float) light[0] + radius, (float) light[1], (float) light[2] - radius).setColor(color[0], color[1], color[2], color[3]);
        }
        drawn = LIGHTS.size();
        LIGHTS.clear();
    }

    /** How many glows the last batch drew. */
    public static int drawn() {
        return drawn;
    }
}

// Stand-in for Dynamic Surroundings, written for this project's callers: the point lights the mod's
// particles add in a frame (place, colour, strength, radius), drawn and cleared at its end.
package org.orecruncher.dsurround.effects.particles;

import java.util.ArrayList;
import java.util.List;

public final class PointLights {
    private static final List<float[]> LIGHTS = new ArrayList<>();

    private PointLights() {
    }

    public static void add(double x, double y, double z, float r, float g, float b, float strength, float radius) {
        LIGHTS.add(new float[] {(float) x, (float) y, (float) z, r, g, b, strength, radius});
    }

    /** The lights added since the last frame's end, then none. */
    public static int takeCount() {
        int count = LIGHTS.size();
        LIGHTS.clear();
        return count;
    }
}

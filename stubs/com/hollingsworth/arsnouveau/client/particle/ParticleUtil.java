// Stand-in for Ars Nouveau's ParticleUtil, written for this project's callers: random draws for
// particle placement.
package com.hollingsworth.arsnouveau.client.particle;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.phys.Vec3;

public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static double inRange(double min, double max) {
        return ThreadLocalRandom.current().nextDouble(min, max);
    }

    /** A random point within the unit sphere. */
    public static Vec3 pointInSphere() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        while (true) {
            Vec3 point = new Vec3(random.nextDouble(-1, 1), random.nextDouble(-1, 1), random.nextDouble(-1, 1));
            if (point.lengthSqr() <= 1.0) return point;
        }
    }
}

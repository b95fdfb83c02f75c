// Stand-in for Falling Leaves' Wind, written for this project's callers: the wind that carries the
// leaves, blocks a tick on each axis. Each client tick it drifts toward a target that changes now
// and then, stronger in rain and in thunder.
package de.cheaterpaul.fallingleaves.util;

import net.minecraft.world.level.Level;

public final class Wind {
    public static float windX;
    public static float windZ;
    private static float targetX;
    private static float targetZ;

    private Wind() {
    }

    public static void tick(Level level) {
        if (level.random.nextInt(200) == 0) {
            float strength = 0.02F + (level.isRaining() ? 0.04F : 0.0F) + 0.04F * level.getThunderLevel(1.0F);
            double angle = level.random.nextDouble() * Math.PI * 2;
            targetX = (float) Math.cos(angle) * strength;
            targetZ = (float) Math.sin(angle) * strength;
        }
        windX += (targetX - windX) * 0.05F;
        windZ += (targetZ - windZ) * 0.05F;
    }
}

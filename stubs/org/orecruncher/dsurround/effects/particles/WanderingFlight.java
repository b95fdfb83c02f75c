// Stand-in for Dynamic Surroundings, written for this project's callers: a firefly's wandering
// flight: it turns a little each tick and turns back from blocks ahead of it.
package org.orecruncher.dsurround.effects.particles;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;

public class WanderingFlight {
    private final RandomSource random = RandomSource.create();
    private double heading = random.nextDouble() * Math.PI * 2.0;
    double dx;
    double dy;
    double dz;

    /** Blocks in the way of a flight. */
    public interface Obstacles {
        boolean blocked(double x, double y, double z);
    }

    /** The blocks of a world as obstacles: any block that isn't air. */
    public static Obstacles blocksIn(BlockGetter blocks) {
        return (x, y, z) -> !blocks.getBlockState(BlockPos.containing(x, y, z)).isAir();
    }

    public void tick(double x, double y, double z, int age, float speed, Obstacles obstacles) {
        heading += (random.nextDouble() - 0.5) * 0.6;
        dx = Math.cos(heading) * speed;
        dz = Math.sin(heading) * speed;
        dy = Math.sin(age * 0.2) * speed * 0.3;
        if (obstacles.blocked(x + dx * 4.0, y + dy * 4.0, z + dz * 4.0)) {
            heading += Math.PI;
            dx = -dx;
            dz = -dz;
            dy = Math.abs(dy);
        }
    }
}

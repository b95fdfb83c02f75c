// Stand-in for Dynamic Surroundings, written for this project's callers: a sound's acoustics in
// its world: reverb from rays cast around the source (the share that meet a block within 16 blocks)
// and occlusion from the blocks on the line from the source to the listener.
package org.orecruncher.dsurround.runtime.audio;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public final class SourceAcoustics {
    private static final int RAYS = 32;
    private static final double RANGE = 16.0;

    void calculate(WorldContext context, SourceContext source) {
        Vec3 at = source.getPosition();
        source.tracedIn = context.world.getClass().getSimpleName();
        source.reverb = traceReverb(context, at);
        source.occlusion = calculateOcclusion(context, at, context.playerEyePosition);
    }

    private float traceReverb(WorldContext context, Vec3 at) {
        BlockGetter blocks = context.blocks;
        int hits = 0;
        for (int i = 0; i < RAYS; i++) {
            // Rays spread over a sphere (golden angle spiral).
            double y = 1.0 - (i + 0.5) * 2.0 / RAYS;
            double r = Math.sqrt(1.0 - y * y);
            double a = i * 2.399963;
            Vec3 dir = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
            for (double d = 1.0; d <= RANGE; d += 1.0) {
                if (!blocks.getBlockState(BlockPos.containing(at.add(dir.scale(d)))).isAir()) {
                    hits++;
                    break;
                }
            }
        }
        return hits / (float) RAYS;
    }

    private float calculateOcclusion(WorldContext context, Vec3 from, Vec3 to) {
        BlockGetter blocks = context.blocks;
        Vec3 step = to.subtract(from);
        int steps = (int) Math.ceil(step.length());
        int solid = 0;
        BlockPos last = null;
        for (int i = 1; i < steps; i++) {
            BlockPos p = BlockPos.containing(from.add(step.scale(i / (double) steps)));
            if (!p.equals(last) && !p.equals(BlockPos.containing(from)) && blocks.getBlockState(p).blocksMotion()) solid++;
            last = p;
        }
        return Math.min(1.0F, solid * 0.25F);
    }
}

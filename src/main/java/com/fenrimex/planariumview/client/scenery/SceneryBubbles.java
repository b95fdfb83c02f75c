package com.fenrimex.planariumview.client.scenery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rare air-bubble streams rising from water blocks that rest on a sturdy floor inside the
 * scenery, drawn with vanilla {@code minecraft:bubble} particles.
 */
final class SceneryBubbles {
    /** Chance per call that a stream starts at the given water block. */
    private static final double CHANCE = 0.0005;
    private static final int MAX_JETS = 64;
    /** One bubble every three ticks while a stream is alive. */
    private static final int FREQUENCY = 3;
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Shared by every call and capped at MAX_JETS; emptied by clear() or when tick gets a null
     * world.
     */
    private static final List<Jet> JETS = new ArrayList<>();

    private SceneryBubbles() {
    }

    /**
     * A live bubble stream; {@code age} counts ticks against the randomized {@code ageLimit},
     * which grows with the stream's strength.
     */
    private static final class Jet {
        final BlockPos pos;
        final int strength;
        final int ageLimit;
        int age;

        Jet(BlockPos pos, int strength) {
            this.pos = pos;
            this.strength = strength;
            // Strength is 1 to 10, so nextInt gets a positive bound; the limit runs from 40 ticks
            // up to (strength + 1) * 20, e.g. 40 to 220 for strength 10.
            ageLimit = (RANDOM.nextInt(strength) + 2) * 20;
        }
    }

    /**
     * Randomly starts a stream at a water block on a sturdy floor; its strength is the
     * height of the water column above, up to ten blocks.
     */
    static void tryStart(LitRenderingWorld world, BlockPos pos, BlockState state) {
        if (!state.getFluidState().is(FluidTags.WATER)) {
            return;
        }
        // The cheap random roll and the cap come before the floor check and the list scan.
        if (!(RANDOM.nextDouble() < CHANCE) || JETS.size() >= MAX_JETS) {
            return;
        }
        BlockPos below = pos.below();
        if (!world.getBlockState(below).isFaceSturdy(world, below, Direction.UP, SupportType.FULL)) {
            return;
        }
        // At most one stream per block position.
        for (Jet jet : JETS) {
            if (jet.pos.equals(pos)) {
                return;
            }
        }
        int strength = 0;
        BlockPos.MutableBlockPos at = pos.mutable();
        // Counting starts at pos itself, so the given water block is the first one counted.
        while (strength < 10 && world.getBlockState(at).getFluidState().is(FluidTags.WATER)) {
            strength++;
            at.move(0, 1, 0);
        }
        // Zero when the world holds no water at pos even though the given state does.
        if (strength > 0) {
            JETS.add(new Jet(pos.immutable(), strength));
        }
    }

    /** Emits every {@link #FREQUENCY} ticks per stream inside the scenery box. */
    static void tick(LitRenderingWorld world, int radius) {
        if (JETS.isEmpty()) {
            return;
        }
        if (world == null) {
            JETS.clear();
            return;
        }
        SceneryParticles.inScenery(world, radius, SceneryHooks.sceneryFrame(), space -> {
            Iterator<Jet> it = JETS.iterator();
            while (it.hasNext()) {
                Jet jet = it.next();
                // Emits on age 0 and then on every third tick.
                if (jet.age % FREQUENCY == 0 && SceneryParticles.allowed()) {
                    int light = LightTexture.pack(
                            world.getBrightness(LightLayer.BLOCK, jet.pos),
                            world.getBrightness(LightLayer.SKY, jet.pos));
                    // Centered on the block, 0.1 above its bottom, rising at 0.5 + strength / 10,
                    // e.g. 1.5 for a ten-block column.
                    SceneryParticles.spawn(space, ParticleTypes.BUBBLE,
                            jet.pos.getX() + 0.5, jet.pos.getY() + 0.1, jet.pos.getZ() + 0.5,
                            0.0, 0.5 + jet.strength / 10.0, 0.0, light);
                }
                // Age advances even when no bubble was allowed, so the lifetime never stretches.
                if (++jet.age >= jet.ageLimit) {
                    it.remove();
                }
            }
        });
    }

    static void clear() {
        JETS.clear();
    }
}

// Stand-in for Minecraft's Fluid, written for this project's callers: a kind of fluid. This one
// is the empty fluid's behaviour: no height, and air as its block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    protected float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return 0.0F;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    /** The client tick of a block holding the fluid: none for the empty fluid. */
    protected void animateTick(Level level, BlockPos pos, FluidState state, RandomSource random) {
    }

    /** The particle dripping under a block holding the fluid, null for none. */
    protected ParticleOptions getDripParticle() {
        return null;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    protected boolean isSource(FluidState state) {
        return false;
    }
}

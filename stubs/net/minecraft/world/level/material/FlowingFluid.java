// Stand-in for Minecraft's FlowingFluid, written for this project's callers: a fluid that flows,
// and its falling flag.
package net.minecraft.world.level.material;

import net.minecraft.world.level.BlockGetter;

import net.minecraft.core.BlockPos;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;

    private final boolean source;

    /** The source fluid (a full block) or its flowing form. */
    public FlowingFluid(boolean source) {
        this.source = source;
    }

    /** Only a full, still block of the source fluid is a source. */
    @Override
    protected boolean isSource(FluidState state) {
        return source && state.getAmount() == 8 && !state.getValue(FALLING);
    }

    @Override
    protected float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return state.getAmount() / 9.0F;
    }
}

// Stand-in for Minecraft's LiquidBlock, written for this project's callers: the block of a fluid
// (water, lava), holding that fluid: its level 0 is the source, 1 to 7 flowing fluid thinning out,
// 8 and over fluid falling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LEVEL);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        int level = state.getValue(BlockStateProperties.LEVEL);
        return level == 0 ? fluid.defaultFluidState() : new FluidState(fluid, level >= 8 ? 8 : 8 - level, level >= 8);
    }

    /** The fluid is drawn by the liquid renderer, not as a model. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}

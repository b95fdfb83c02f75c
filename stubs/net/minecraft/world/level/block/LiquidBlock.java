// Stand-in for Minecraft's LiquidBlock, written for this project's callers: the block of a fluid
// (water, lava), holding that fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }

    /** The fluid is drawn by the liquid renderer, not as a model. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}

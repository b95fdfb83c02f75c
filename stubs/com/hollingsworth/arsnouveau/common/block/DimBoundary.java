// Stand-in for Ars Nouveau's DimBoundary, written for this project's callers: the block that walls
// a Planarium pocket.
package com.hollingsworth.arsnouveau.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class DimBoundary extends Block {
    public DimBoundary(Properties properties) {
        super(properties);
    }

    /** The walls add no properties of their own. */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
    }
}

// Stand-in for a Moonlight block holding another, written for this project's callers: placed where a
// block stood, its block entity keeps that block, and it gives the held block's light.
package net.mehvahdjukaar.moonlight.api.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class HolderBlock extends Block implements EntityBlock {
    public HolderBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HolderBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        HolderBlockEntity holder = new HolderBlockEntity(pos, state);
        if (!oldState.isAir()) holder.setHeldBlock(oldState);
        level.setBlockEntity(holder);
        level.setBlock(pos, state.setValue(BlockStateProperties.LEVEL, oldState.getLightEmission()), 3);
    }
}

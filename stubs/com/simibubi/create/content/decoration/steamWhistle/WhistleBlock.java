// Stand-in for Create's steam whistle block, written for this project's callers: a block, powered or
// not (`powered`), with its whistle block entity.
package com.simibubi.create.content.decoration.steamWhistle;

import com.simibubi.create.Create;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WhistleBlock extends Block implements EntityBlock {
    public WhistleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WhistleBlockEntity(Create.STEAM_WHISTLE_TILE, pos, state);
    }
}

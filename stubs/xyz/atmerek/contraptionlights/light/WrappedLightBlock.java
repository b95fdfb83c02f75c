// Stand-in for Contraption Lights' wrapped light block, written for this project's callers: placed where a
// light stood, its block entity wraps that light, and it gives the wrapped light's light.
package xyz.atmerek.contraptionlights.light;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WrappedLightBlock extends Block implements EntityBlock {
    public WrappedLightBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WrappedLightBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        WrappedLightBlockEntity wrapper = new WrappedLightBlockEntity(pos, state);
        if (!oldState.isAir()) wrapper.wrap(oldState);
        level.setBlockEntity(wrapper);
        level.setBlock(pos, state.setValue(BlockStateProperties.LEVEL, oldState.getLightEmission()), 3);
    }
}

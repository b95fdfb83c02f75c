// Stand-in for Snow! Real Magic's snowy block, written for this project's callers: snow placed where
// another block stood keeps that block (its content) in its block entity.
package snownee.snow.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import snownee.snow.block.entity.SnowBlockEntity;

public class SnowyBlock extends Block implements EntityBlock, SnowVariant {
    public SnowyBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SnowBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        SnowBlockEntity snow = new SnowBlockEntity(pos, state);
        if (!oldState.isAir() && !(oldState.getBlock() instanceof SnowVariant)) snow.setContent(oldState);
        level.setBlockEntity(snow);
    }
}

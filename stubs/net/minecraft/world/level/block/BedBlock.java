// Stand-in for Minecraft's BedBlock, written for this project's callers: a bed, facing one of the
// horizontal ways, and which way a bed at a position faces, null when no bed is there.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BedBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    public static Direction getBedOrientation(BlockGetter level, BlockPos pos) {
        BlockState state = level != null ? level.getBlockState(pos) : null;
        return state != null && state.getBlock() instanceof BedBlock ? state.getValue(FACING) : null;
    }
}

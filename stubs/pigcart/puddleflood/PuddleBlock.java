// Stand-in for Puddles & Floods' puddle block, written for this project's callers: a thin layer of
// water on a flat surface, joined to the puddles beside it (a property for each side).
package pigcart.puddleflood;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class PuddleBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");

    public PuddleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST);
    }

    /** The puddle at pos, joined on each side where a puddle lies. */
    public BlockState getStateAt(BlockPos pos, BlockGetter level) {
        return defaultBlockState()
                .setValue(NORTH, level.getBlockState(pos.relative(Direction.NORTH)).is(this))
                .setValue(EAST, level.getBlockState(pos.relative(Direction.EAST)).is(this))
                .setValue(SOUTH, level.getBlockState(pos.relative(Direction.SOUTH)).is(this))
                .setValue(WEST, level.getBlockState(pos.relative(Direction.WEST)).is(this));
    }
}

// Stand-in for Minecraft's Block, written for this project's callers: a kind of block, whose states
// have ids in the order the blocks were made. A block's states come from the properties it adds
// (createBlockStateDefinition); the first one is its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.Level;

import net.minecraft.util.RandomSource;

import net.minecraft.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block() {
        this(Properties.of());
    }

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        STATES_BY_ID.addAll(stateDefinition.getPossibleStates());
        defaultState = stateDefinition.getPossibleStates().get(0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** The state the block is placed in unless told otherwise. */
    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** Client-side effects of the block (particles, sounds) at random ticks; none here. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    /** Whether the shape fills its whole cell. */
    public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
        return !shape.isEmpty() && shape.min(net.minecraft.core.Direction.Axis.X) <= 0.0
                && shape.min(net.minecraft.core.Direction.Axis.Y) <= 0.0 && shape.min(net.minecraft.core.Direction.Axis.Z) <= 0.0
                && shape.max(net.minecraft.core.Direction.Axis.X) >= 1.0 && shape.max(net.minecraft.core.Direction.Axis.Y) >= 1.0
                && shape.max(net.minecraft.core.Direction.Axis.Z) >= 1.0;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** 0 for a state without an id. */
    public static int getId(BlockState state) {
        return Math.max(0, STATES_BY_ID.indexOf(state));
    }

    /** Air for an id no state has. */
    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}

// Stand-in for Minecraft's TrialSpawnerBlock, written for this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Only OMINOUS, not an EntityBlock; Minecraft's also keeps a spawner state.
 */
public class TrialSpawnerBlock extends Block {
    public static final BooleanProperty OMINOUS = BlockStateProperties.OMINOUS;

    public TrialSpawnerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OMINOUS);
    }
}

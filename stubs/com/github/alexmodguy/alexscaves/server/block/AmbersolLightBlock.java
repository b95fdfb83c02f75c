// Stand-in for Alex's Caves' AmbersolLightBlock, written for this project's callers: the light an
// ambersol casts into a cave. Placed where the sky shows above it (every block up to the top of the
// level lets the sky through), it goes out: it lights caves only.
package com.github.alexmodguy.alexscaves.server.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class AmbersolLightBlock extends Block {
    public AmbersolLightBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        for (BlockPos.MutableBlockPos at = pos.above().mutable(); at.getY() < level.getMaxBuildHeight(); at.move(0, 1, 0)) {
            if (!testSkylight(level, level.getBlockState(at), at)) return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Whether the sky shows through this block. */
    public static boolean testSkylight(LevelReader level, BlockState state, BlockPos pos) {
        return state.propagatesSkylightDown(level, pos);
    }
}

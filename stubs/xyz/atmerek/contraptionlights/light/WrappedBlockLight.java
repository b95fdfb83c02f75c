// Stand-in for Contraption Lights' WrappedBlockLight, written for this project's callers: the state a
// block's light comes from when the block wraps another (a light carried on a contraption); null for
// a block that wraps none, as every block of this host.
package xyz.atmerek.contraptionlights.light;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class WrappedBlockLight {
    private WrappedBlockLight() {
    }

    public static BlockState lightState(BlockGetter level, BlockPos pos, BlockState state) {
        return null;
    }
}

// Stand-in for Minecraft's BlockColors, written for this project's callers: the tint of a block
// face, given by the colour provider registered for the block; -1 (no tint) without one.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockColor> providers = new HashMap<>();

    public void register(BlockColor color, Block... blocks) {
        for (Block block : blocks) providers.put(block, color);
    }

    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = providers.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
}

// Stand-in for Minecraft's BedBlock, written for this project's callers: which way a bed at a
// position faces, null when no bed is there.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }

    public static Direction getBedOrientation(BlockGetter level, BlockPos pos) {
        return level != null && level.getBlockState(pos).getBlock() instanceof BedBlock ? Direction.NORTH : null;
    }
}

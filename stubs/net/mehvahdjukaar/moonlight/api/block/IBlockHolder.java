// Stand-in for Moonlight's IBlockHolder, written for this project's callers: a block entity that
// holds another block (whose light it gives).
package net.mehvahdjukaar.moonlight.api.block;

import net.minecraft.world.level.block.state.BlockState;

public interface IBlockHolder {
    BlockState getHeldBlock();
}

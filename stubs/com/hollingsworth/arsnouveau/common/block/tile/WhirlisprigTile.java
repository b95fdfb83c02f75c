// Stand-in for Ars Nouveau's WhirlisprigTile, written for this project's callers: a whirlisprig
// flower and its growth progress.
package com.hollingsworth.arsnouveau.common.block.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WhirlisprigTile extends BlockEntity {
    public int progress;

    public WhirlisprigTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}

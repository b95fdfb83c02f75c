// Stand-in for Ars Nouveau's ImbuementTile, written for this project's callers: an imbuement
// chamber, draining or not.
package com.hollingsworth.arsnouveau.common.block.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ImbuementTile extends BlockEntity {
    public boolean draining;

    public ImbuementTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}

// Stand-in for Ars Nouveau's SconceTile, written for this project's callers: a sconce's block
// entity, whose tick sends up its flame.
package com.hollingsworth.arsnouveau.common.block.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SconceTile extends BlockEntity {
    public SconceTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void tick() {
    }
}

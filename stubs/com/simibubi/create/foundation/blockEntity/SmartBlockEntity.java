// Stand-in for Create's SmartBlockEntity, written for this project's callers: a block entity that
// ticks, and may be marked virtual (a copy shown elsewhere, not a machine of the world).
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    protected boolean virtualMode;

    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void markVirtual() {
        virtualMode = true;
    }

    public void tick() {
    }
}

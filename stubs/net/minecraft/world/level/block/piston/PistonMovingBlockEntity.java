// Stand-in for Minecraft's PistonMovingBlockEntity, written for this project's callers: a block
// being pushed by a piston, and the state it carries.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;

    public PistonMovingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, BlockState movedState) {
        super(type, pos, state);
        this.movedState = movedState;
    }

    public BlockState getMovedState() {
        return movedState;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, RegistryAccess registries) {
        tag.put("blockState", NbtUtils.writeBlockState(movedState));
    }
}

// Stand-in for a Moonlight block entity holding a block, written for this project's callers: the
// block held (IBlockHolder), saved with it.
package net.mehvahdjukaar.moonlight.api.block;

import net.mehvahdjukaar.moonlight.Moonlight;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class HolderBlockEntity extends BlockEntity implements IBlockHolder {
    private BlockState held;

    public HolderBlockEntity(BlockPos pos, BlockState state) {
        super(Moonlight.HOLDER_ENTITY, pos, state);
    }

    public void setHeldBlock(BlockState held) {
        this.held = held;
    }

    @Override
    public BlockState getHeldBlock() {
        return held;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, RegistryAccess registries) {
        if (held != null) tag.put("held", NbtUtils.writeBlockState(held));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, RegistryAccess registries) {
        held = tag.contains("held") ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("held")) : null;
    }
}

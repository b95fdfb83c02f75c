// Stand-in for Contraption Lights' wrapped light's block entity, written for this project's callers: the
// light it wraps, saved with it.
package xyz.atmerek.contraptionlights.light;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WrappedLightBlockEntity extends BlockEntity {
    private BlockState held;

    public WrappedLightBlockEntity(BlockPos pos, BlockState state) {
        super(WrappedBlockLight.ENTITY, pos, state);
    }

    public void wrap(BlockState held) {
        this.held = held;
    }

    public BlockState wrapped() {
        return held;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, RegistryAccess registries) {
        if (held != null) tag.put("wrapped", NbtUtils.writeBlockState(held));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, RegistryAccess registries) {
        held = tag.contains("wrapped") ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("wrapped")) : null;
    }
}

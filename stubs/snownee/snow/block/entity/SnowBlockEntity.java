// Stand-in for Snow! Real Magic's SnowBlockEntity, written for this project's callers: the block a
// snowy block holds, saved with it; its render data when it holds one.
package snownee.snow.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import snownee.snow.SnowRealMagic;

public class SnowBlockEntity extends BlockEntity {
    private final Options options = new Options();
    private BlockState content;

    public SnowBlockEntity(BlockPos pos, BlockState state) {
        super(SnowRealMagic.SNOW_ENTITY, pos, state);
    }

    public void setContent(BlockState content) {
        this.content = content;
    }

    /** The block held and how it is drawn; null when the snow holds none. */
    public RenderData getRenderData() {
        return content == null ? null : new RenderData(content, options);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, RegistryAccess registries) {
        if (content != null) tag.put("content", NbtUtils.writeBlockState(content));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, RegistryAccess registries) {
        content = tag.contains("content") ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("content")) : null;
    }

    /** How a snowy block's parts are drawn; this stand-in has no choices: the held block, then the snow. */
    public static final class Options {
    }
}

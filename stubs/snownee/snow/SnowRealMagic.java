// Stand-in for Snow! Real Magic, written for this project's callers: the mod's entry. Loading it adds
// its snowy block (snow piled into a block's space, keeping what stood there) with its block entity to
// the game's registries, and gives the block the mod's wrapper model on the client.
package snownee.snow;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import snownee.snow.block.SnowyBlock;
import snownee.snow.block.entity.SnowBlockEntity;
import snownee.snow.client.model.SnowWrapperModel;

public final class SnowRealMagic {
    public static final Block SNOW = Registry.register(BuiltInRegistries.BLOCK, id("snow"), new SnowyBlock(Block.Properties.of()));
    public static final BlockEntityType<SnowBlockEntity> SNOW_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("snow"), new BlockEntityType<>(SnowBlockEntity::new, Set.of(SNOW)));

    static {
        BlockRenderDispatcher models = Minecraft.getInstance().getBlockRenderer();
        BlockState state = SNOW.defaultBlockState();
        models.setBlockModel(state, new SnowWrapperModel(models.getBlockModel(state)));
    }

    private SnowRealMagic() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("snowrealmagic", path);
    }
}

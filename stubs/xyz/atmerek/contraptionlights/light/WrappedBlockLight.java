// Stand-in for Contraption Lights' WrappedBlockLight, written for this project's callers: the state a
// block's light comes from when the block wraps another (a light carried on a contraption): the light
// a wrapped light block holds, null for a block that wraps none. The mod's entry registers the wrapped
// light block (contraptionlights:wrapped_light: placed where a light stood, it wraps that light).
package xyz.atmerek.contraptionlights.light;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class WrappedBlockLight {
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath(
            "contraptionlights", "wrapped_light"), new WrappedLightBlock(Block.Properties.of().noOcclusion()
            .lightLevel(s -> s.getValue(BlockStateProperties.LEVEL))));
    public static final BlockEntityType<WrappedLightBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("contraptionlights", "wrapped_light"),
            new BlockEntityType<>(WrappedLightBlockEntity::new, Set.of(BLOCK)));

    private WrappedBlockLight() {
    }

    public static BlockState lightState(BlockGetter level, BlockPos pos, BlockState state) {
        return state.is(BLOCK) && level.getBlockEntity(pos) instanceof WrappedLightBlockEntity wrapped ? wrapped.wrapped() : null;
    }
}

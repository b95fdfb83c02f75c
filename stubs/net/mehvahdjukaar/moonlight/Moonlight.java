// Stand-in for Moonlight, written for this project's callers: the mod's entry. Loading it adds a block
// holding another block (placed where a block stood, it keeps that block and gives its light) with its
// block entity, an IBlockHolder, to the game's registries.
package net.mehvahdjukaar.moonlight;

import java.util.Set;

import net.mehvahdjukaar.moonlight.api.block.HolderBlock;
import net.mehvahdjukaar.moonlight.api.block.HolderBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Moonlight {
    public static final Block HOLDER = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("moonlight",
            "block_holder"), new HolderBlock(Block.Properties.of().noOcclusion().lightLevel(s -> s.getValue(BlockStateProperties.LEVEL))));
    public static final BlockEntityType<HolderBlockEntity> HOLDER_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("moonlight", "block_holder"), new BlockEntityType<>(HolderBlockEntity::new, Set.of(HOLDER)));

    private Moonlight() {
    }
}

// Stand-in for Alex's Caves, written for this project's callers: the mod's entry. Loading it adds
// its ambersol (a block with a block entity that casts rays) and the ambersol light to the game's
// registries, and the ambersol's block entity renderer to the game's dispatcher.
package com.github.alexmodguy.alexscaves;

import java.util.Set;

import com.github.alexmodguy.alexscaves.server.block.AmbersolBlock;
import com.github.alexmodguy.alexscaves.server.block.AmbersolLightBlock;
import com.github.alexmodguy.alexscaves.server.block.blockentity.AmbersolBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AlexsCaves {
    public static final Block AMBERSOL = Registry.register(BuiltInRegistries.BLOCK, id("ambersol"),
            new AmbersolBlock(Block.Properties.of().noOcclusion().lightLevel(s -> 15)));
    public static final Block AMBERSOL_LIGHT = Registry.register(BuiltInRegistries.BLOCK, id("ambersol_light"),
            new AmbersolLightBlock(Block.Properties.of().noCollission().noOcclusion().lightLevel(s -> 15)));
    public static final BlockEntityType<AmbersolBlockEntity> AMBERSOL_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("ambersol"), new BlockEntityType<>(AmbersolBlockEntity::new, Set.of(AMBERSOL)));

    static {
        // Its rays are drawn by the game's own shader passes, which this host has not: the renderer draws nothing here.
        Minecraft.getInstance().getBlockEntityRenderDispatcher().register(AMBERSOL_ENTITY,
                (blockEntity, partialTick, pose, buffers, light, overlay) -> {
                });
    }

    private AlexsCaves() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("alexscaves", path);
    }
}

// Stand-in for Minecraft's Blocks, written for this project's callers: the game's blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * Only five blocks; air, moving_piston and magma_block are plain Block here, where Minecraft uses
 * their own subclasses.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().noCollission().air()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Block.Properties.of().noOcclusion()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Block.Properties.of().noCollission()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Block.Properties.of().lightLevel(state -> 3)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}

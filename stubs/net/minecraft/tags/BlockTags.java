// Stand-in for Minecraft's BlockTags, written for this project's callers: names of block tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only these tags are named here; Minecraft's class names many more.
 */
public final class BlockTags {
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> WALLS = create("walls");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}

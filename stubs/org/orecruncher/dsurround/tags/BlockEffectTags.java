// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's block tags for
// its effects (the blocks fireflies come from).
package org.orecruncher.dsurround.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlockEffectTags {
    public static final TagKey<Block> FIREFLIES =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("dsurround", "effects/fireflies"));

    private BlockEffectTags() {
    }
}

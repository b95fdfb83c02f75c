// Stand-in for Puddles & Floods, written for this project's callers: the mod's entry. Loading it
// adds the puddle block to the game's registries.
package pigcart.puddleflood;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class PuddleFlood {
    public static final PuddleBlock PUDDLE = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("puddleflood", "puddle"),
            new PuddleBlock(Block.Properties.of().noCollission().noOcclusion()));

    private PuddleFlood() {
    }
}

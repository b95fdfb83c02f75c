// Stand-in for Minecraft's ItemBlockRenderTypes, written for this project's callers: the layer a
// fluid is drawn in (water translucent, the rest solid).
package net.minecraft.client.renderer;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {
    }

    public static RenderType getRenderLayer(FluidState fluid) {
        return fluid.is(FluidTags.WATER) ? RenderType.translucent() : RenderType.solid();
    }
}

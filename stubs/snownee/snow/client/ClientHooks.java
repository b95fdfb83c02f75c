// Stand-in for Snow! Real Magic's ClientHooks, written for this project's callers: the render hook
// that draws a snowy block in parts, the block it holds then its snow, through the renderer's API;
// it keeps how many parts the API drew.
package snownee.snow.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.state.BlockState;
import snownee.snow.block.entity.SnowBlockEntity;

public final class ClientHooks {
    /** The parts drawn through a RenderAPI so far. */
    public static int drawn;

    private ClientHooks() {
    }

    public static boolean renderHook(BlockState state, BlockState camo, SnowBlockEntity.Options options, RenderType layer,
                                     RenderAPI api) {
        BlockRenderDispatcher models = Minecraft.getInstance().getBlockRenderer();
        boolean any = false;
        if (camo != null && !camo.isAir() && api.render(camo, models.getBlockModel(camo), 0.0)) {
            drawn++;
            any = true;
        }
        if (api.render(state, models.getBlockModel(state), 0.0)) {
            drawn++;
            any = true;
        }
        return any;
    }
}

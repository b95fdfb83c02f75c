// Stand-in for Snow! Real Magic's RenderAPI, written for this project's callers: what the mod's
// render hook draws with, given by the renderer drawing a snowy block.
package snownee.snow.client;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface RenderAPI {
    /** Draws a part (a state with its model, raised by yOffset); false when it was not drawn. */
    boolean render(BlockState state, BakedModel model, double yOffset);

    BlockAndTintGetter level();

    BlockPos pos();
}

// Stand-in for Contraption Lights' LightColorProvider, written for this project's callers: gives the
// colour (0xRRGGBB, sRGB) of the light a block emits there, or -1 to let the block's own colour stand.
package xyz.atmerek.contraptionlights.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface LightColorProvider {
    int lightColor(BlockAndTintGetter level, BlockPos pos, BlockState state);
}

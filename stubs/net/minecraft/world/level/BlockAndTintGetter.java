// Stand-in for Minecraft's BlockAndTintGetter, written for this project's callers: what drawing a
// block reads from its world: blocks, light, face shading and biome tints.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    int getHeight();

    int getMinBuildHeight();

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    /** The brighter of block light and sky light less the darkening. */
    default int getRawBrightness(BlockPos pos, int darkening) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - darkening);
    }

    default boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }
}

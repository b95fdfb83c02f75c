// Stand-in for Dynamic Surroundings, written for this project's callers: how exposed a place is to
// the open sky, from its sky light (0 sheltered, 1 under the open sky).
package org.orecruncher.dsurround.runtime.weather;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class Shelter {
    private Shelter() {
    }

    public static float exposure(Level level, BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos) / 15.0F;
    }
}

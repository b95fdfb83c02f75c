// Stand-in for Minecraft's LayerLightEventListener, written for this project's callers: one light
// layer of a level's light engine.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The stored light of a section, or null when it holds none. */
    DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}

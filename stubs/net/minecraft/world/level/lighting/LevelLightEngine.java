// Stand-in for Minecraft's LevelLightEngine, written for this project's callers: the sky and block
// light of a level, one data layer per section. Light is stored as it is handed in
// (queueSectionData); nothing here spreads it.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final Level level;
    private final Map<LightLayer, Long2ObjectOpenHashMap<DataLayer>> layers = new EnumMap<>(LightLayer.class);

    public LevelLightEngine(Level level) {
        this.level = level;
        for (LightLayer layer : LightLayer.values()) {
            layers.put(layer, new Long2ObjectOpenHashMap<>());
        }
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Long2ObjectOpenHashMap<DataLayer> sections = layers.get(layer);
        return new LayerLightEventListener() {
            @Override
            public DataLayer getDataLayerData(SectionPos pos) {
                return sections.get(pos.asLong());
            }

            @Override
            public int getLightValue(BlockPos pos) {
                DataLayer data = sections.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                return data == null ? 0 : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }
        };
    }

    /** Stores (or, with null, drops) the light of one section. */
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        if (data == null) {
            layers.get(layer).remove(pos.asLong());
        } else {
            layers.get(layer).put(pos.asLong(), data);
        }
    }

    /** A block whose light may have changed; nothing is spread here, so there is nothing to redo. */
    public void checkBlock(BlockPos pos) {
    }

    public int getMinLightSection() {
        return level.getMinSection() - 1;
    }

    public int getMaxLightSection() {
        return level.getMinSection() + level.getSectionsCount() + 1;
    }
}

// Stand-in for Flywheel's visualization manager of a client level, written for this project's
// callers: the block entities visualised (queued changes taken at the frame's start) and the light
// storage of the sections they stand in.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.visualization.VisualManager;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.backend.engine.LightStorage;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class VisualizationManagerImpl implements VisualizationManager {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();

    private final Level level;
    private final Set<BlockEntity> visuals = new LinkedHashSet<>();
    private final Set<BlockEntity> added = new LinkedHashSet<>();
    private final Set<BlockEntity> removed = new LinkedHashSet<>();
    private final LightStorage light = new LightStorage();
    private final VisualManager<BlockEntity> blockEntities = new VisualManager<>() {
        @Override
        public void queueAdd(BlockEntity object) {
            removed.remove(object);
            added.add(object);
        }

        @Override
        public void queueRemove(BlockEntity object) {
            added.remove(object);
            removed.add(object);
        }
    };

    private VisualizationManagerImpl(Level level) {
        this.level = level;
    }

    public static VisualizationManagerImpl get(LevelAccessor level) {
        return level instanceof Level client && client.isClientSide
                ? MANAGERS.computeIfAbsent(level, l -> new VisualizationManagerImpl(client)) : null;
    }

    @Override
    public VisualManager<BlockEntity> blockEntities() {
        return blockEntities;
    }

    @Override
    public void onLightUpdate(SectionPos section, LightLayer layer) {
        light.onLightUpdate(section.asLong());
    }

    /** The frame's start: queued visuals taken (a removed and added one is rebuilt), their sections' light collected. */
    public void beginFrame() {
        visuals.removeAll(removed);
        visuals.addAll(added);
        removed.clear();
        added.clear();
        light.track(visuals.stream().map(be -> SectionPos.asLong(be.getBlockPos().getX() >> 4,
                be.getBlockPos().getY() >> 4, be.getBlockPos().getZ() >> 4)).collect(Collectors.toSet()));
        light.collect(level);
    }

    /** The block light the visuals there are drawn with, -1 where none is collected. */
    public int blockLight(int x, int y, int z) {
        return light.blockLight(x, y, z);
    }
}

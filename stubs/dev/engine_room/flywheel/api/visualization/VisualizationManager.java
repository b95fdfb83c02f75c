// Stand-in for Flywheel's VisualizationManager, written for this project's callers: a client level's
// visuals (block entities) and the light they are drawn with.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface VisualizationManager {
    /** The level's manager: a client level has one, a server level none. */
    static VisualizationManager get(LevelAccessor level) {
        return VisualizationManagerImpl.get(level);
    }

    VisualManager<BlockEntity> blockEntities();

    /** The light of a section changed: its light data is collected again on the next frame. */
    void onLightUpdate(SectionPos section, LightLayer layer);
}

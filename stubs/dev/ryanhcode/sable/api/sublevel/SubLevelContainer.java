// Stand-in for Sable, written for this project's callers: the sub-levels of a level (one container a
// level, on the server and on the client), found by id or by a chunk of their plot.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer<T extends SubLevel> {
    private static final Map<Level, SubLevelContainer<?>> CONTAINERS = new WeakHashMap<>();
    protected final List<T> subLevels = new ArrayList<>();

    public static SubLevelContainer<?> getContainer(Level level) {
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, l -> l instanceof ServerLevel server ? new ServerSubLevelContainer(server)
                    : l instanceof ClientLevel client ? new ClientSubLevelContainer(client) : null);
        }
    }

    public List<T> getAllSubLevels() {
        return subLevels;
    }

    public T getSubLevel(UUID id) {
        return subLevels.stream().filter(s -> s.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The plot that holds this chunk, or null. */
    public LevelPlot getPlot(ChunkPos pos) {
        return subLevels.stream().map(SubLevel::getPlot).filter(plot -> plot.contains(pos)).findFirst().orElse(null);
    }

    /** Whether the chunk lies in plot space. */
    public boolean inBounds(ChunkPos pos) {
        return pos.x >= LevelPlot.START;
    }
}

// Stand-in for Sable, written for this project's callers: a level's saved tracking points, by id.
package dev.ryanhcode.sable.sublevel.tracking_points;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SubLevelTrackingPointSavedData extends SavedData {
    private static final Map<ServerLevel, SubLevelTrackingPointSavedData> DATA = new WeakHashMap<>();
    private final ServerLevel level;
    private final Map<UUID, TrackingPoint> points = new LinkedHashMap<>();

    private SubLevelTrackingPointSavedData(ServerLevel level) {
        this.level = level;
    }

    /**
     * Points are kept only in this static per-level map, not in the level's data storage, so this
     * stub never reads them from disk; Sable loads them from the level's saved data.
     */
    public static SubLevelTrackingPointSavedData getOrLoad(ServerLevel level) {
        return DATA.computeIfAbsent(level, SubLevelTrackingPointSavedData::new);
    }

    public Set<Map.Entry<UUID, TrackingPoint>> getAllTrackingPoints() {
        return points.entrySet();
    }

    /** A new point at the position on the sub-level, under a new id. */
    public UUID generateTrackingPoint(Vec3 position, ServerSubLevel subLevel) {
        UUID id = UUID.randomUUID();
        setTrackingPoint(id, new TrackingPoint(subLevel.getUniqueId(),
                ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).pointer(subLevel),
                new Vector3d(position.x, position.y, position.z)));
        return id;
    }

    public TrackingPoint getTrackingPoint(UUID id) {
        return points.get(id);
    }

    public void setTrackingPoint(UUID id, TrackingPoint point) {
        points.put(id, point);
        setDirty();
    }

    public void removeTrackingPoint(UUID id) {
        if (points.remove(id) != null) setDirty();
    }
}

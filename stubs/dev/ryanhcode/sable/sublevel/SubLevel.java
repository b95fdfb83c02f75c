// Stand-in for Sable, written for this project's callers: a sub-level (a body moving through the
// world), its blocks kept in its plot, placed in the world by its pose.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;

public abstract class SubLevel {
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d pose = new Pose3d();
    private boolean removed;

    protected SubLevel(Level level, UUID id, int plot) {
        this.id = id;
        this.plot = new LevelPlot(level, this, plot);
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /** The world box around the plot's blocks under the pose (the plot's origin chunk alone while empty). */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic blocks = plot.getBoundingBox();
        if (blocks == null) {
            int x = plot.origin().getMinBlockX();
            blocks = new BoundingBox3i(x, 0, 0, x, 0, 0);
        }
        return BoundingBox3d.around(blocks, pose.bakeIntoMatrix(new Matrix4d()));
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}

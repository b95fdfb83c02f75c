// Stand-in for Sable, written for this project's callers: a point followed on a sub-level, with
// where the sub-level was last saved.
package dev.ryanhcode.sable.sublevel.tracking_points;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;

import org.joml.Vector3d;

public record TrackingPoint(UUID subLevelID, GlobalSavedSubLevelPointer lastSavedSubLevelPointer, Vector3d point) {
}

// Stand-in for Sable, written for this project's callers: where a sub-level was last saved, its
// level and plot.
package dev.ryanhcode.sable.sublevel.storage.holding;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalSavedSubLevelPointer(ResourceKey<Level> dimension, int plot) {
}

// Stand-in for Minecraft's LevelHeightAccessor, written for this project's callers: the height span
// of a world.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();
}

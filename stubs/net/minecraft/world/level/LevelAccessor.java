// Stand-in for Minecraft's LevelAccessor, written for this project's callers: named by a mod's
// method signature looked up by reflection; a level is one.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}

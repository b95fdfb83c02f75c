// Stand-in for Minecraft's LevelReader, written for this project's callers: a world read by a
// block's light test, named in a mixin's signature.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
}

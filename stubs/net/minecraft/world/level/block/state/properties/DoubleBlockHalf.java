// Stand-in for Minecraft's DoubleBlockHalf, written for this project's callers: the half of a
// two-block plant or door.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}

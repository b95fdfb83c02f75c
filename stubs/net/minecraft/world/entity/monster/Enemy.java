// Stand-in for Minecraft's Enemy, written for this project's callers: the mark of a hostile mob,
// which iron golems attack.
package net.minecraft.world.entity.monster;

public interface Enemy {
}

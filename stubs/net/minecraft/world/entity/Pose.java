// Stand-in for Minecraft's Pose, written for this project's callers: how an entity holds its body
// (standing, or lying asleep).
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    SLEEPING
}

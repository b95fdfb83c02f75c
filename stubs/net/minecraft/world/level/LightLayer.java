// Stand-in for Minecraft's LightLayer, written for this project's callers.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}

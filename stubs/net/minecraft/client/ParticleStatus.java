// Stand-in for Minecraft's ParticleStatus, written for this project's callers.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}

// Stand-in for Minecraft's CloudStatus, written for this project's callers.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}

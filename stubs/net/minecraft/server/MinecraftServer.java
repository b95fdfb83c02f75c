// Stand-in for Minecraft's MinecraftServer, written for this project's callers.
package net.minecraft.server;

public class MinecraftServer {
}

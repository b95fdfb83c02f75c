// Stand-in for Minecraft's PackType, written for this project's callers: client assets or server data.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}

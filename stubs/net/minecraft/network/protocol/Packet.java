// Stand-in for Minecraft's Packet, written for this project's callers: a message of the game's
// protocol, for a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

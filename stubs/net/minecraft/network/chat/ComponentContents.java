// Stand-in for Minecraft's ComponentContents, written for this project's callers: what a chat text
// holds of its own (a literal text or a translation key with its arguments), its siblings aside.
package net.minecraft.network.chat;

public interface ComponentContents {
}

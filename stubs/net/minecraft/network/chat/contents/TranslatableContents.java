// Stand-in for Minecraft's TranslatableContents, written for this project's callers: a translatable
// text's contents, its translation key and the arguments its translation takes.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() {
        return key;
    }
}

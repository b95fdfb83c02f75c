// Stand-in for Minecraft's Component, written for this project's callers: a piece of chat text.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text. */
    String getString();

    Style getStyle();

    /** What it holds of its own: a literal text, or a translation key and its arguments. */
    ComponentContents getContents();

    /** The components that follow this one, in order. */
    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatable(key);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }
}

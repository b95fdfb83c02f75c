// Stand-in for Minecraft's MutableComponent, written for this project's callers: a chat text made
// by the project.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    /** The arguments of a translatable text, null for a literal one. */
    private Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** A translatable text: without language files it reads as its key, then its arguments. */
    static MutableComponent translatable(String key, Object... args) {
        MutableComponent component = new MutableComponent(key);
        component.args = args;
        return component;
    }

    /** The text and its siblings' text. */
    @Override
    public String getString() {
        StringBuilder string = new StringBuilder(text);
        if (args != null && args.length > 0) {
            string.append(java.util.Arrays.stream(args)
                    .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg))
                    .collect(java.util.stream.Collectors.joining(", ", "[", "]")));
        }
        for (Component sibling : siblings) string.append(sibling.getString());
        return string.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text);
        copy.args = args;
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    @Override
    public String toString() {
        return text;
    }
}

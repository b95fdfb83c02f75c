// Stand-in for Minecraft's MutableComponent, written for this project's callers: a chat text made
// by the project.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private final String text;
    /** The arguments of a translatable text, null for a literal one. */
    private Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** A translatable text: it reads as its translation in the language files the game loaded, its arguments in the
     *  translation's places (%s in turn, %1$s by number), or as its key when none holds it. */
    static MutableComponent translatable(String key, Object... args) {
        MutableComponent component = new MutableComponent(key);
        component.args = args;
        return component;
    }

    /** The text and its siblings' text. */
    @Override
    public String getString() {
        StringBuilder string = new StringBuilder(args == null ? text : translated());
        for (Component sibling : siblings) string.append(sibling.getString());
        return string.toString();
    }

    /** The translation with its arguments in place; the key itself when no language file holds it. */
    private String translated() {
        if (!Language.getInstance().has(text)) return text;
        Matcher place = PLACE.matcher(Language.getInstance().getOrDefault(text));
        StringBuilder string = new StringBuilder();
        int next = 0;
        while (place.find()) {
            String arg;
            if (place.group().equals("%%")) {
                arg = "%";
            } else {
                int at = place.group(1) != null ? Integer.parseInt(place.group(1)) - 1 : next++;
                Object value = at < args.length ? args[at] : "";
                arg = value instanceof Component component ? component.getString() : String.valueOf(value);
            }
            place.appendReplacement(string, Matcher.quoteReplacement(arg));
        }
        return place.appendTail(string).toString();
    }

    private static final Pattern PLACE = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    @Override
    public ComponentContents getContents() {
        return args == null ? new PlainTextContents.LiteralContents(text) : new TranslatableContents(text, args);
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

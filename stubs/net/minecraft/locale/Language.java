// Stand-in for Minecraft's Language, written for this project's callers: the texts of the language
// files the game loaded, by translation key (the host loads them, as the game's language manager
// does on each resource reload); a key none of them holds reads as itself.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class Language {
    /** Until the host loads the files: none, each key reads as itself. */
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key, String fallback) {
            return fallback;
        }

        @Override
        public boolean has(String key) {
            return false;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** Each text of a language file (a JSON object of key and text), handed to the output. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonObject texts = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> text : texts.entrySet()) output.accept(text.getKey(), text.getValue().getAsString());
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract boolean has(String key);
}

// Stand-in for NeoForge's ModConfigSpec, written for this project's callers: a spec of named values
// with comments, ranges and defaults, loaded from and saved to a plain "key = value" file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads a flat key = value file in place of NeoForge's TOML. Keys are whole paths, and every
 * double quote is stripped from a value. A value that fails to parse or is out of range falls back
 * to its default. load always rewrites the whole file with each value's comment and current value.
 * save writes nothing until load has given it a file, and get throws until load has run.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> comments;
    private boolean loaded;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The host's load: reads the file when present (values out of range fall back to the default), then writes it back whole. */
    public void load(Path file) {
        this.file = file;
        Map<String, String> read = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int eq = line.indexOf('=');
                    if (!line.strip().startsWith("#") && eq > 0) {
                        read.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigValue<?> value : values) {
            value.reset();
            String text = read.get(value.path);
            if (text != null) {
                value.parse(text.replace("\"", ""));
            }
        }
        loaded = true;
        save();
    }

    /** The host's unload, as when a world closes (the server spec). */
    public void unload() {
        loaded = false;
    }

    public void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            String comment = comments.get(value.path);
            if (comment != null) {
                comment.lines().forEach(l -> out.append("# ").append(l).append('\n'));
            }
            Object v = value.value;
            out.append(value.path).append(" = ").append(v instanceof Enum<?> ? "\"" + v + "\"" : v).append("\n\n");
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private String comment;
        private ModConfigSpec spec;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(path, defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.owner = this;
            if (comment != null) {
                comments.put(value.path, comment);
                comment = null;
            }
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            spec = new ModConfigSpec(List.copyOf(values), comments);
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        Builder owner;
        private T value;

        ConfigValue(String path, T defaultValue, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.value = defaultValue;
        }

        /** Like NeoForge, a value can't be read before its spec has loaded. */
        public T get() {
            if (owner.spec == null || !owner.spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        void reset() {
            value = defaultValue;
        }

        void parse(String text) {
            try {
                T parsed = parser.apply(text);
                value = valid(parsed) ? parsed : defaultValue;
            } catch (RuntimeException e) {
                value = defaultValue;
            }
        }

        boolean valid(T parsed) {
            return parsed != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, text -> switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> null;
            });
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, Integer::valueOf);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Integer parsed) {
            return parsed >= min && parsed <= max;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue, text -> Enum.valueOf(defaultValue.getDeclaringClass(), text));
        }
    }
}

package com.fenrimex.planariumview.core.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.ValueFormatter;
import dev.isxander.yacl3.gui.YACLScreen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigScreenLangTest {
    @TempDir
    Path dir;

    /** What an option's control can show: both sides of a toggle, every choice, slider steps 0 to 20. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Component> shown(Option<?> option) {
        List<Object> values = new ArrayList<>();
        ValueFormatter formatter = null;
        if (option.controller() instanceof BooleanControllerBuilder toggle) {
            formatter = toggle.formatter();
            values.addAll(List.of(true, false));
        } else if (option.controller() instanceof EnumControllerBuilder<?> choice) {
            formatter = choice.formatter();
            values.addAll(List.of(option.defaultValue().getClass().getEnumConstants()));
        } else if (option.controller() instanceof IntegerSliderControllerBuilder slider) {
            formatter = slider.formatter();
            IntStream.rangeClosed(0, 20).forEach(values::add);
        }
        List<Component> shown = new ArrayList<>();
        for (Object value : values) shown.add(formatter.format(value));
        return shown;
    }

    @Test
    void theLanguageFileHoldsEveryKeyTheSettingsScreenAsksFor() throws Exception {
        new ClientWorld(dir);
        YACLScreen screen = (YACLScreen) ConfigScreen.create(null);
        List<Component> texts = new ArrayList<>(List.of(screen.config.title()));
        for (ConfigCategory category : screen.config.categories()) {
            texts.add(category.name());
            List<Option<?>> options = new ArrayList<>(category.options());
            for (OptionGroup group : category.groups()) {
                texts.add(group.name());
                options.addAll(group.options());
            }
            for (Option<?> option : options) {
                texts.add(option.name());
                texts.addAll(option.description().text());
                texts.addAll(shown(option));
            }
        }
        // Untranslated, a text reads as its keys (with their arguments' texts): cut it at each key.
        String read = texts.stream().map(Component::getString).collect(Collectors.joining(" "));
        Set<String> keys = new TreeSet<>();
        Matcher key = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)*").matcher("");
        String[] pieces = read.split("planariumview\\.", -1);
        for (int i = 1; i < pieces.length; i++) {
            if (key.reset(pieces[i]).lookingAt()) keys.add("planariumview." + key.group());
        }

        JsonObject lang;
        try (InputStream in = getClass().getResourceAsStream("/assets/planariumview/lang/en_us.json")) {
            lang = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertTrue(keys.contains("planariumview.config.title") && keys.contains("planariumview.config.fog.off"), keys::toString);
        List<String> missing = keys.stream().filter(k -> !lang.has(k)).toList();
        assertTrue(missing.isEmpty(), missing::toString);
    }
}

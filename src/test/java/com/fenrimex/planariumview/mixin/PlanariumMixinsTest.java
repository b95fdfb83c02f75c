/*
 * Boots the real mixin config in a class loader and checks that every listed mixin applies to its
 * targets, and that MixinHealth reports the expected state for each requirement. listed reads the
 * mixin names from the config, and targets reads each mixin's @Mixin annotation from its bytecode.
 * The main test then loads each target through the booted loader, so the mixins are applied during
 * loading. Two smaller tests call into mixed-in classes through a loader booted the same way.
 */
package com.fenrimex.planariumview.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import standin.mixin.MixinClassLoader;

class PlanariumMixinsTest {
    private static final String CONFIG = "planariumview.mixins.json";
    private static final String PACKAGE = "com.fenrimex.planariumview.mixin.";

    /** The mixins the config names, common and client. */
    private static List<String> listed() throws IOException {
        JsonObject config;
        // The config is a classpath resource, and its arrays hold names relative to PACKAGE.
        try (InputStream in = PlanariumMixinsTest.class.getResourceAsStream("/" + CONFIG)) {
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> mixins = new ArrayList<>();
        // The common, client and server lists are merged; any side the config lacks is skipped.
        for (String side : List.of("mixins", "client", "server")) {
            if (config.has(side)) for (JsonElement name : config.getAsJsonArray(side)) mixins.add(PACKAGE + name.getAsString());
        }
        return mixins;
    }

    /** The classes a mixin names in its @Mixin, by class literal or by string. */
    private static List<String> targets(String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = PlanariumMixinsTest.class.getResourceAsStream("/" + mixin.replace('.', '/') + ".class")) {
            // SKIP_CODE is enough, since only class-level annotations are read.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        // @Mixin is kept in the class file but not at run time, so it sits among the invisible
        // annotations.
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            // ASM stores annotation values as a flat list of name and value pairs, hence the step
            // of 2.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (!List.of("value", "targets").contains(annotation.values.get(i))) continue;
                for (Object target : (List<?>) annotation.values.get(i + 1)) {
                    // The value attribute gives class literals as Type, while targets gives
                    // strings in internal form with slashes.
                    if (target instanceof Type type) targets.add(type.getClassName());
                    else if (target instanceof String name) targets.add(name.replace('/', '.'));
                }
            }
        }
        return targets;
    }

    @Test
    void everyMixinAppliesToItsPresentTargetsAndOptionalOnesSkipAbsentTargets() throws Exception {
        ClassLoader loader = MixinClassLoader.boot(CONFIG);
        Map<String, String> errors = new TreeMap<>();
        Set<String> absent = new TreeSet<>();
        Set<String> applied = new TreeSet<>();
        for (String mixin : listed()) {
            for (String target : targets(mixin)) {
                try {
                    // Loading without initializing is enough to make the transformer apply the
                    // mixins to the target.
                    Class.forName(target, false, loader);
                    applied.add(mixin.substring(mixin.lastIndexOf('.') + 1));
                } catch (ClassNotFoundException e) {
                    // A missing target is recorded by its simple name, which is how the labels
                    // below name it.
                    absent.add(target.substring(target.lastIndexOf('.') + 1));
                } catch (Throwable t) {
                    while (t.getCause() != null) t = t.getCause();
                    errors.put(mixin.substring(PACKAGE.length()) + " -> " + target, String.valueOf(t));
                }
            }
        }

        // MixinHealth must come from the booted loader, where the states were recorded. It is used
        // through reflection because those classes differ from the test loader's copies.
        Class<?> health = Class.forName("com.fenrimex.planariumview.core.diagnostics.MixinHealth", true, loader);
        Map<String, String> wrong = new TreeMap<>();
        StringBuilder report = new StringBuilder("Mixins booted with " + CONFIG + ":\n");
        for (Object requirement : (List<?>) health.getMethod("requirements").invoke(null)) {
            String group = (String) requirement.getClass().getMethod("group").invoke(requirement);
            String label = (String) requirement.getClass().getMethod("label").invoke(requirement);
            String state = requirement.getClass().getMethod("state").invoke(requirement).toString();
            report.append("  ").append(state).append("  ").append(group).append(": ").append(label).append('\n');
            // A label names its target, or for variants over several targets only its mixin.
            boolean present = label.contains(" dans ") ? !absent.contains(label.substring(label.indexOf(" dans ") + 6))
                    : applied.contains(label.substring(0, label.indexOf('.')));
            // Present targets take every injector; absent optional ones are switched off by the
            // plugin, and the other absent ones never load.
            String expected = present ? "OK"
                    : group.equals("core") || group.equals("ars_nouveau") ? "PENDING" : "NOT_APPLICABLE";
            // Mismatches are collected rather than asserted at once, so the report lists every
            // requirement.
            if (!state.equals(expected)) wrong.put(label, state + ", expected " + expected);
        }
        errors.forEach((pair, error) -> report.append("  ERROR  ").append(pair).append(": ").append(error).append('\n'));
        // The report is printed before the assertions, so it appears in the output even when the
        // test fails.
        System.out.println(report);
        assertTrue(errors.isEmpty(), errors::toString);
        assertTrue(wrong.isEmpty(), wrong::toString);
    }

    @Test
    void aJarWallStateTakesItsLightFromTheProperty() throws Exception {
        // Loading through the booted loader gives JarWallLight its mixins. The cast still works
        // because IntUnaryOperator is a platform type shared by both loaders.
        IntUnaryOperator light = (IntUnaryOperator) Class.forName("com.fenrimex.planariumview.client.jar.JarWallLight",
                true, MixinClassLoader.boot(CONFIG)).getConstructor().newInstance();
        // The light equals the value passed in: 3 for 3 and 0 for 0.
        assertEquals(3, light.applyAsInt(3));
        assertEquals(0, light.applyAsInt(0));
    }

    @Test
    void theDevSwitchTurnsGameTestsOff() throws Exception {
        var enabled = Class.forName("net.neoforged.neoforge.gametest.GameTestHooks", true, MixinClassLoader.boot(CONFIG))
                .getMethod("isGametestEnabled");
        // isGametestEnabled reads the properties on each call, so setting the second one between
        // calls flips the result.
        System.setProperty("neoforge.enableGameTest", "true");
        try {
            assertEquals(true, enabled.invoke(null));
            System.setProperty("planariumview.disableGameTests", "true");
            assertEquals(false, enabled.invoke(null));
        } finally {
            // Both properties are cleared so that later tests in the same JVM do not see them.
            System.clearProperty("neoforge.enableGameTest");
            System.clearProperty("planariumview.disableGameTests");
        }
    }
}

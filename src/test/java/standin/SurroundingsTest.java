package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One start with Dynamic Surroundings and AmbientSounds installed, by a waterfall outside. */
class SurroundingsTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("start.mods", "dynamic_surroundings,ambient_sounds");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                set 12 66 8 minecraft:water[level=8]
                set 12 65 8 minecraft:water[level=8]
                set 12 64 8 minecraft:water[level=8]
                planarium 8 64 8
                enter
                tick 60
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theOutsideBiomesAmbiencePlaysInThePocket() {
        String inside = out.substring(out.indexOf("> tick 60"));
        assertTrue(inside.contains("client sound dsurround:ambient.minecraft.plains"), inside);
        assertTrue(inside.contains("AmbientSounds: dimension overworld, biome minecraft:plains"), inside);
    }

    @Test
    void anOutsideWaterfallLoopsInThePocket() {
        assertTrue(out.substring(out.indexOf("> tick 60")).contains("client sound dsurround:waterfall.2 at"), out);
    }
}

/*
 * Boots once with Dynamic Surroundings and AmbientSounds named in start.mods. Near the Planarium
 * at 8 64 8 it builds a column of flowing water at 12 64 to 66 8 and a 3 by 2 pond at y 63, then
 * enters in rain. Afterwards it sets clear weather and time 18000 for 40 more ticks. The tests
 * check the log for the plains ambience, a waterfall loop, and nonzero firefly, ripple and wind
 * particle counts.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One start with Dynamic Surroundings and AmbientSounds installed, by a waterfall and a pond outside, in the
 *  rain, then at night. */
class SurroundingsTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        // Set before Start.run; it stays set for the rest of this JVM.
        System.setProperty("start.mods", "dynamic_surroundings,ambient_sounds");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                set 12 66 8 minecraft:water[level=8]
                set 12 65 8 minecraft:water[level=8]
                set 12 64 8 minecraft:water[level=8]
                set 5 63 9 minecraft:water
                set 6 63 9 minecraft:water
                set 7 63 9 minecraft:water
                set 5 63 10 minecraft:water
                set 6 63 10 minecraft:water
                set 7 63 10 minecraft:water
                weather rain
                planarium 8 64 8
                enter
                tick 60
                weather clear
                time 18000
                tick 40
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theOutsideBiomesAmbiencePlaysInThePocket() {
        // From the first tick inside the pocket onward.
        String inside = out.substring(out.indexOf("> tick 60"));
        assertTrue(inside.contains("client sound dsurround:ambient.minecraft.plains"), inside);
        assertTrue(inside.contains("AmbientSounds: dimension overworld, biome minecraft:plains"), inside);
    }

    @Test
    void firefliesRainRipplesAndWindShowInTheScenery() {
        // lastIndexOf takes the last report printed; if none was printed it returns -1 and
        // substring throws.
        Matcher seen = Pattern.compile("fireflies (\\d+), rain ripples (\\d+), particles blown by the wind (\\d+)")
                .matcher(out.substring(out.lastIndexOf("Dynamic Surroundings: fireflies")));
        // && stops before group is called when find fails; comparing each group with "0" rejects a
        // zero count.
        assertTrue(seen.find() && !seen.group(1).equals("0") && !seen.group(2).equals("0") && !seen.group(3).equals("0"), out);
    }

    @Test
    void anOutsideWaterfallLoopsInThePocket() {
        assertTrue(out.substring(out.indexOf("> tick 60")).contains("client sound dsurround:waterfall.2 at"), out);
    }
}

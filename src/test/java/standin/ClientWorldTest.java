package standin;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

/** The client's world through the start: a Planarium in snowy plains, under and among water. */
class ClientWorldTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                biome 8 8 minecraft:snowy_plains
                planarium 8 64 8
                set 8 65 8 water
                set 9 64 8 water
                set 7 64 8 water
                set 8 64 9 water
                set 8 64 7 water
                enter
                tick 40
                option lighting SKY_AND_SCENERY
                tick 2
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    /** The last frame line printed after a command, up to the next one. */
    static String frameAfter(String command) {
        String rest = out.substring(out.indexOf("> " + command));
        rest = rest.substring(0, rest.indexOf("\n> ") < 0 ? rest.length() : rest.indexOf("\n> "));
        return rest.substring(rest.lastIndexOf("frame: "));
    }

    @Test
    void thePocketIsImmersedInTheWaterAroundThePlanarium() {
        String frame = frameAfter("tick 40");
        assertTrue(frame.contains("jar in WATER"), out);
        // The mod's water fog, scaled to the giant scenery: it starts behind the camera.
        assertTrue(frame.matches("(?s).*fog -[0-9]+ to [0-9]+ .*"), frame);
    }

    @Test
    void theJarsLightmapIsRewrittenFromTheDimmerLightOutsideThenKeptLit() {
        Matcher full = Pattern.compile("lightmap (\\w+) (\\w+) (\\w+) \\(the game's (\\w+) (\\w+) (\\w+)\\)")
                .matcher(frameAfter("tick 40"));
        assertTrue(full.find(), out);
        // Full sky light in the jar falls to the water-dimmed light at the Planarium.
        assertNotEquals(full.group(4), full.group(1), full.group());
        // The sky alone: no sky light and no block light still shows, as in Ars Nouveau.
        assertTrue(frameAfter("tick 2").contains("lightmap FCFCFC 070707 "), out);
    }

    @Test
    void thePocketTakesTheOutsideBiome() {
        assertTrue(frameAfter("tick 40").contains("biome minecraft:snowy_plains"), out);
    }
}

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

/** One start: the frames build the giant scenery's meshes at their last stage and draw them, in its fog. */
class SceneryDrawnTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Two blocks beside the Planarium: their section's mesh spans the jar, so its quads are clipped at the interior.
        // Then the fog at the render distance, and a Planarium in a closed cave.
        Start.run(new BufferedReader(new StringReader("""
                set 10 64 8 cobblestone
                set 8 64 10 cobblestone
                planarium 8 64 8
                enter
                tick 30
                screen
                screen fog RENDER_DISTANCE
                screen close
                tick 2
                leave
                fill -24 0 -24 24 59 24 stone
                fill -3 28 -3 3 33 3 air
                planarium 0 30 0
                enter
                tick 10
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void thePocketsSceneryIsBuiltClippedAtTheJarInteriorAndDrawn() {
        Matcher drew = Pattern.compile("client drew: scenery (\\d+) sections built, (\\d+) drawn, (\\d+) clipped at the jar")
                .matcher(out.substring(out.indexOf("> tick 30")));
        assertTrue(drew.find(), out);
        for (int i = 1; i <= 3; i++) assertTrue(Integer.parseInt(drew.group(i)) > 0, drew.group());
    }

    /** A fog wall at the scenery's edge beyond the far ring; at the render distance no far ring; a cave's dome. */
    @Test
    void theSceneryIsDrawnInItsFogWallAtItsEdgeWithoutTheFarRingAtTheRenderDistanceAndInACaveDome() {
        String edge = out.substring(out.indexOf("> tick 30"), out.indexOf("> screen"));
        assertTrue(edge.matches("(?s).*far ring [1-9]\\d* sections.*fog wall radius [1-9].*"), edge);
        String renderDistance = out.substring(out.indexOf("> tick 2"), out.indexOf("> leave"));
        assertTrue(renderDistance.contains("far ring 0 sections"), renderDistance);
        String cave = out.substring(out.indexOf("> tick 10"));
        assertTrue(cave.contains("cave dome radius "), cave);
    }
}

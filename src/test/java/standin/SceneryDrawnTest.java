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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The frames of the start build the giant scenery's meshes at their last stage and draw them (J12). */
class SceneryDrawnTest {
    @TempDir
    Path run;

    @Test
    void thePocketsSceneryIsBuiltClippedAtTheJarInteriorAndDrawn() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Two blocks beside the Planarium: their section's mesh spans the jar, so its quads are clipped at the interior.
        Start.run(new BufferedReader(new StringReader("""
                set 10 64 8 cobblestone
                set 8 64 10 cobblestone
                planarium 8 64 8
                enter
                tick 30
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        String out = printed.toString(StandardCharsets.UTF_8);
        Matcher drew = Pattern.compile("client drew: scenery (\\d+) sections built, (\\d+) drawn, (\\d+) clipped at the jar")
                .matcher(out.substring(out.indexOf("> tick 30")));
        assertTrue(drew.find(), out);
        for (int i = 1; i <= 3; i++) assertTrue(Integer.parseInt(drew.group(i)) > 0, drew.group());
    }
}

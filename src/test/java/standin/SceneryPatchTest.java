/*
 * Runs one scripted session through Start.run with only the create mod enabled. A creative motor
 * is set outside while the player watches from the pocket, and the test checks that its hum then
 * plays on the client.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A block changed outside while the player watches reaches the scenery as a patch, its block entity with it. */
class SceneryPatchTest {
    @TempDir
    Path run;

    @Test
    void aMachinePlacedOutsideWhileThePlayerWatchesRunsInTheScenery() throws Exception {
        // Set before the run so the start can see it; a system property stays set for the rest of
        // this JVM.
        System.setProperty("start.mods", "create");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                option blockUpdateSeconds 5
                planarium 8 64 8
                enter
                tick 20
                set 10 64 8 create:creative_motor
                tick 120
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        String out = printed.toString(StandardCharsets.UTF_8);
        // Cutting at the echoed set command means only a hum printed after the motor was placed
        // can pass.
        String after = out.substring(out.indexOf("> set 10 64 8"));
        assertTrue(after.contains("client sound create:scape.kinetic_hum at "), out);
    }
}

/*
 * Runs one scripted start: the player enters a Planarium at 8 64 8, and then the block there is
 * set to air. A Planarium for pocket ars_nouveau:planarium_1 is placed at 16 64 16, and after 40
 * ticks the player leaves. The single test cuts the shared output at the enter and leave echoes.
 * Overworld tickets must show while the player watches, and none may remain after leaving.
 */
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

/** One start (one per JVM): a player watches from a pocket whose Planarium is moved, then leaves. */
class PocketServerTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                planarium 8 64 8
                enter
                tick 20
                set 8 64 8 air
                planarium 16 64 16 ars_nouveau:planarium_1
                tick 40
                leave
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void chunkTicketsAreHeldWhileThePlayerWatchesAndReleasedOnLeaving() {
        String watching = out.substring(out.indexOf("> enter"), out.indexOf("> leave"));
        assertTrue(watching.contains("server tickets: minecraft:overworld planariumview level "), out);
        String left = out.substring(out.indexOf("> leave"));
        // Both the current ticket report and the left-over report must read none.
        assertTrue(left.contains("server tickets: none") && left.contains("server tickets left: none"), left);
    }
}

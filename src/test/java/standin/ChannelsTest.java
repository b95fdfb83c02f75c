/*
 * Runs one scripted start with start.channels naming outside_view_delta, captures all it prints,
 * and checks that login reports that channel left out. A stone set after entering must then reach
 * the client as an outside_view capture, with no delta message after the set.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client without the optional delta channel (start.channels), from the start (its own JVM). */
class ChannelsTest {
    @TempDir
    Path run;

    @Test
    void aClientWithoutTheDeltaChannelConnectsAndABlockChangedOutsideReachesItAsAFullCapture() throws Exception {
        System.setProperty("start.channels", "outside_view_delta");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // At the game's 20 ticks a second, the 100 ticks after the set last 5 seconds, the
        // blockUpdateSeconds value.
        Start.run(new BufferedReader(new StringReader("""
                option blockUpdateSeconds 5
                planarium 8 64 8
                enter
                tick 20
                set 10 64 8 stone
                tick 100
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("login: optional channels left out: outside_view_delta"), out);
        // Starting at the echoed set command keeps the login line, which names outside_view_delta,
        // out of the assertFalse below.
        String changed = out.substring(out.indexOf("> set 10 64 8 stone"));
        assertTrue(changed.contains("-> client outside_view: active=true"), changed);
        assertFalse(changed.contains("outside_view_delta"), changed);
    }
}

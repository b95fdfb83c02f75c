/*
 * Scripts a session that enters a Planarium, opens the settings screen, turns world sounds off on
 * it and closes it. It then checks three effects in the printed log: the client config is saved as
 * soon as the option is set, and closing both sends the sound preference to the server and
 * rebuilds the view.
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

/** The settings screen used from the start, in the pocket (its own JVM: Mixin is global). */
class ScreenTest {
    @TempDir
    Path run;

    @Test
    void anOptionSetOnTheScreenIsSavedAtOnceAndClosingRebuildsTheViewAndTellsTheServer() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                planarium 8 64 8
                enter
                tick 2
                screen
                screen world_sounds false
                screen close
                tick 2
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        String out = printed.toString(StandardCharsets.UTF_8);
        // The slice ends at the echoed close command, so the save must already be printed while
        // the screen is still open.
        String set = out.substring(out.indexOf("> screen world_sounds"), out.indexOf("> screen close"));
        assertTrue(set.contains("saved planariumview-client.toml: worldSounds = false"), set);
        // Everything from the close command to the end, including the two ticks that follow it.
        String closed = out.substring(out.indexOf("> screen close"));
        assertTrue(closed.contains("-> server sound_prefs: world=false"), closed);
        assertTrue(closed.contains("client: view rebuilt since the settings screen closed"), closed);
    }
}

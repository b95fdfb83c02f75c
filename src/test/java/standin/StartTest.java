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

class StartTest {
    @TempDir
    Path run;

    @Test
    void theModBootedThroughTheStartShowsThePocketItsSceneryAndABlockSetOutside() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                option blockUpdateSeconds 5
                set 10 64 8 cobblestone
                planarium 8 64 8
                enter
                tick 100
                set 10 64 8 stone
                tick 100
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        String out = printed.toString(StandardCharsets.UTF_8);

        // The full scenery crosses its channel to the player in the pocket, and the client builds it.
        assertTrue(out.contains("-> client outside_view: active=true, pocketDim=ars_nouveau:planarium_1"), out);
        assertTrue(out.matches("(?s).*client: scenery [1-9][0-9]* blocks.*"), out);
        // The host only sets the block: the chunk's mixin marks the scenery, and a delta follows.
        String afterSet = out.substring(out.indexOf("> set 10 64 8 stone"));
        assertTrue(afterSet.contains("-> client outside_view_delta: pocketDim=ars_nouveau:planarium_1"), afterSet);
        assertTrue(afterSet.contains("changes=nbt 1 blocks"), afterSet);
    }
}

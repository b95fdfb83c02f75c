/*
 * Runs one scripted start with start.mods set to sable,ars_sable. It first sees a ship beside a
 * Planarium from inside, then watches two one-block ships in its pocket from outside. A second
 * Planarium with its own ship follows, entered while the ship moves for 40 ticks and then stands
 * for 110. Each test reads the shared output in windows cut between echoed commands, so the
 * script's order of commands decides what each window holds.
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

/** One start with Sable and Ars Sable installed: a ship beside a Planarium, ships in its pocket, then a Planarium on a
 *  ship that flies. */
class SableTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        // Set before Start.run, so this start sees only these two mods as installed.
        System.setProperty("start.mods", "sable,ars_sable");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                planarium 8 64 8
                set 14 64 6 glowstone
                ship 12 63 4 16 64 8
                enter
                tick 20
                leave
                set 10 1 10 oak_planks planarium_1
                ship 10 1 10 10 1 10 planarium_1
                set 40 1 10 oak_planks planarium_1
                ship 40 1 10 40 1 10 planarium_1
                tick 40
                planarium -12 64 -12
                ship -14 63 -14 -10 64 -10
                enter
                tick 20
                ship move 4 -40 0 0 90 40
                tick 40
                tick 110
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aShipBesideThePlanariumIsDrawnInTheScenery() {
        // The first "> tick 20" echo is the one after the first enter, so this window holds only
        // the view from inside.
        String seen = out.substring(out.indexOf("> tick 20"), out.indexOf("> leave"));
        assertTrue(seen.contains("-> client sub_levels"), seen);
        // The back-reference \1 requires the drawn count to equal the section count, so every ship
        // section was drawn.
        assertTrue(seen.matches("(?s).*client ships: scenery ([1-9]\\d*) of \\1 ship sections drawn.*"), seen);
    }

    /** A ship in the pocket is drawn in its Planarium's miniature; one past the jar's walls is left out. */
    @Test
    void aShipInThePocketIsDrawnInThePlanariumsMiniatureWithoutOnePastTheWalls() {
        // The first "> tick 40" follows the two pocket ships; the later one after ship move lies
        // past this window's end.
        String seen = out.substring(out.indexOf("> tick 40"), out.indexOf("> planarium -12"));
        assertTrue(seen.contains("-> client sub_levels x2, last: dimension=ars_nouveau:planarium_1, miniature=true"), seen);
        // Two sub_levels messages arrive, yet only one section counts toward the miniature.
        assertTrue(seen.contains("client ships: miniature 1 of 1 ship sections drawn"), seen);
    }

    /** A ship seen holds a visitor ticket until the player leaves; the Planarium's own ship holds its anchor and
     *  tracking point. */
    @Test
    void theShipsSeenHoldSableTicketsAndThePlanariumsShipItsAnchorAndTrackingPoint() {
        // From the first view inside to its leave: the visitor ticket is held while the player
        // watches.
        assertTrue(out.substring(out.indexOf("> tick 20"), out.indexOf("> leave")).contains("; Sable: ship 1 planariumview:visitor x1"), out);
        assertTrue(out.substring(out.indexOf("> leave"), out.indexOf("> set 10 1 10")).contains("server tickets: none"), out);
        // The window covers the second Planarium, its ship and the entry, and stops before the
        // move.
        String anchored = out.substring(out.indexOf("> planarium -12"), out.indexOf("> ship move"));
        assertTrue(anchored.contains("ship 4 planariumview:visitor anchor x1, ship 4 tracking point x1"), anchored);
    }

    @Test
    void aPlanariumOnAFlyingShipStreamsFlightTurnsTheSkyAndTheCaptureTakesOverWhenItStops() {
        String flying = out.substring(out.indexOf("> ship move"), out.indexOf("> tick 110"));
        assertTrue(flying.contains("-> client flight"), flying);
        // -[89]\d\.\d° accepts a turn from -80.0° to -99.9°, and at least one section must be
        // built during flight.
        assertTrue(flying.matches("(?s).*sky turned -[89]\\d\\.\\d°, flight on, [1-9]\\d* sections built.*"), flying);
        String stopped = out.substring(out.indexOf("> tick 110"));
        // From tick 110 on the ship stands still: the capture's outside_view takes over, and
        // flight is reported off.
        assertTrue(stopped.contains("-> client flight: pocketDim=ars_nouveau:planarium_2, kind=4"), stopped);
        assertTrue(stopped.contains("-> client outside_view: active=true, pocketDim=ars_nouveau:planarium_2"), stopped);
        assertTrue(stopped.contains("flight off"), stopped);
    }
}

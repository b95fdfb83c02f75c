/*
 * Drives one scripted start from a single @BeforeAll run. A Planarium gets a glowstone and a sheep
 * in its pocket planarium_1, the sheep is given an effect and then killed, and live view is
 * finally turned off. The three tests only read the shared output string. They cut it at echoed
 * command lines to check the miniature's light, its particles and the live watch in each phase.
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

/** A Planarium beside the player, a glowstone and a sheep in its pocket: the miniature from the start. */
class MiniatureStartTest {
    @TempDir
    static Path run;
    /**
     * Written once in start() and only read by the tests, so their order does not matter.
     */
    static String out;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // keepMiniaturesRunning is set before the Planarium exists, and the pocket's glowstone and
        // sheep are placed before any tick runs.
        Start.run(new BufferedReader(new StringReader("""
                option keepMiniaturesRunning true
                planarium 3 64 3
                set 10 2 10 glowstone planarium_1
                mob sheep 16 1 16 planarium_1
                tick 50
                effect sheep planarium_1
                tick 20
                kill sheep planarium_1
                tick 30
                option miniatureLive false
                tick 4
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theMiniatureShowsItsPocketsLightAndItsTopFaceLit() {
        assertTrue(out.contains("-> client mini_light: pocketDim=ars_nouveau:planarium_1"), out);
        // Each count must begin with a digit from 1 to 9, so zero lit cells or zero top-face
        // vertices fail the match.
        assertTrue(out.matches("(?s).*client miniature planarium_1: drawn solid 24 vertices, light max 15 lit [1-9][0-9]* "
                + "cells, top face [1-9][0-9]* vertices.*"), out);
    }

    @Test
    void aPocketMobsEffectAndDeathPuffShowInTheMiniature() {
        // The window ends at the kill command, so the death's particles are not counted as the
        // effect's.
        String effect = out.substring(out.indexOf("> effect sheep planarium_1"), out.indexOf("> kill sheep"));
        assertTrue(effect.matches("(?s).*client particles made \\{[^}]*entity_effect=[1-9].*"), effect);
        // This window runs from the kill up to the live-view switch, the last 30 ticks with the
        // miniature live.
        String death = out.substring(out.indexOf("> kill sheep"), out.indexOf("> option miniatureLive"));
        assertTrue(death.matches("(?s).*client miniature planarium_1: .*particles [1-9].*")
                && death.matches("(?s).*client particles made \\{[^}]*poof=[1-9].*"), death);
    }

    @Test
    void theMiniatureLooksAtRunsLiveUntilLiveViewIsTurnedOff() {
        // Spans the effect and the kill, from the first tick to the switch, all while live view is
        // on.
        String live = out.substring(out.indexOf("> tick 50"), out.indexOf("> option miniatureLive"));
        assertTrue(live.contains("-> server mini_watch: watching=true, pos=BlockPos{x=3, y=64, z=3}"), live);
        assertTrue(live.contains("-> client mini_live") && live.contains("entries=1 entries"), live);
        // The copy drawn in the miniature moves as the sheep does in its pocket.
        assertTrue(live.matches("(?s).*client miniature planarium_1: .*entities drawn \\{sheep=1}, moves [1-9].*"), live);
        String off = out.substring(out.indexOf("> option miniatureLive"));
        // After the switch the watch must report false and no further mini_live message may
        // appear.
        assertTrue(off.contains("-> server mini_watch: watching=false") && !off.contains("mini_live"), off);
    }
}

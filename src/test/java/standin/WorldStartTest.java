/*
 * Boots once with a torch at 6 64 8 and a sheep at 9 64 10 near the Planarium at 8 64 8. It
 * enters, gives the sheep an effect and lets 90 ticks pass, then plays and stops a cat record at
 * 12 64 2 and kills the sheep. Each test cuts the log between two echoed commands to check one
 * job: mob streaming, effect particles, the record starting and stopping, or the death puff.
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One start with a living outside world (one per JVM): a torch, a mob with an effect, a jukebox; each test reads a job. */
class WorldStartTest {
    @TempDir
    static Path run;
    /**
     * Filled once by start and only read by the tests.
     */
    static String out;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The sheep wanders: it starts by the middle of the view, so it stays in it.
        Start.run(new BufferedReader(new StringReader("""
                set 6 64 8 torch
                mob sheep 9 64 10
                planarium 8 64 8
                enter
                effect sheep
                tick 90
                record 12 64 2 minecraft:cat
                tick 2
                record 12 64 2 stop
                tick 2
                kill sheep
                tick 24
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * As in StartTest: from matches the first echoed command starting with it, a null to keeps the
     * rest, and a command missing from the log makes substring throw.
     */
    static String between(String from, String to) {
        String rest = out.substring(out.indexOf("> " + from));
        return to == null ? rest : rest.substring(0, rest.indexOf("> " + to));
    }

    @Test
    void aRecordPlayedOutsideIsHeardInThePocketUntilItStops() {
        String play = between("record 12 64 2 minecraft:cat", "record 12 64 2 stop");
        assertTrue(play.contains("-> client outside_record: pocketDim=ars_nouveau:planarium_1") && play.contains("song=minecraft:cat"), play);
        assertTrue(play.contains("record minecraft:music_disc.cat"), play);
        String stop = between("record 12 64 2 stop", "kill");
        // Stopping sends an empty song, so nothing stands between "song=" and the comma.
        assertTrue(stop.contains("song=, "), stop);
        assertFalse(stop.contains("record minecraft:music_disc.cat"), stop);
    }

    @Test
    void aMobOutsideIsStreamedAndItsCopyIsDrawnInThePocket() {
        String stream = between("tick 90", "record");
        // x[0-9]+ is the number of outside_mobs packets sent in the span, and "last:" is followed
        // by the latest one.
        assertTrue(stream.matches("(?s).*-> client outside_mobs x[0-9]+, last: pocketDim=ars_nouveau:planarium_1.*"), stream);
        assertTrue(stream.contains("copies drawn {sheep=1}"), stream);
    }

    @Test
    void aMobsEffectShowsItsParticlesInTheScenery() {
        String effect = between("effect sheep", "kill");
        // [^}]* keeps the search inside one braced map of particle counts, and entity_effect must
        // have a count starting at 1 to 9.
        assertTrue(effect.matches("(?s).*client particles made \\{[^}]*entity_effect=[1-9].*"), effect);
    }

    @Test
    void aMobKilledOutsideGoesInAPuffInTheScenery() {
        String death = between("kill sheep", null);
        // The span runs from the kill to the end, so the 24 ticks after it are included.
        assertTrue(death.matches("(?s).*client particles made \\{[^}]*poof=[1-9].*"), death);
    }
}

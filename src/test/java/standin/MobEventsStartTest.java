/*
 * Runs one scripted start at time 13000 around a Planarium that is entered and watched for 100
 * ticks. A villager stands by a south-facing bed, a squid swims in water, and an iron golem stands
 * near a ravager. The squid is then hurt. The output is split at the hurt command. Before it, the
 * client's copies must show the golem attacking and the villager lying in its bed. After it, squid
 * ink particles must appear.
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

/** Mobs outside fight, ink and sleep as the game's do: their events are replayed on their copies in the scenery, a
 *  sleeping one's copy lies along its bed there. */
class MobEventsStartTest {
    @TempDir
    static Path run;

    @Test
    void aGolemsAttackAndASquidsInkAreReplayedOnTheirCopies() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                time 13000
                set 12 64 12 red_bed[facing=south]
                mob villager 13 64 12
                set 8 64 13 water
                mob squid 8.5 64 13.5
                mob iron_golem 4 64 8
                mob ravager 12 64 8
                planarium 8 64 8
                enter
                tick 100
                hurt squid 2
                tick 6
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        String out = printed.toString(StandardCharsets.UTF_8);
        String fight = out.substring(out.indexOf("> tick 100"), out.indexOf("> hurt squid"));
        // [^\\n]* keeps each match within a single answer line, so both entries must come from the
        // same client copies report.
        assertTrue(fight.matches("(?s).*client copies answered \\{[^\\n]*iron_golem=\\[attacking.*"), fight);
        assertTrue(fight.matches("(?s).*client copies answered \\{[^\\n]*villager=\\[lying in a bed facing south].*"), fight);
        String ink = out.substring(out.indexOf("> hurt squid"));
        assertTrue(ink.matches("(?s).*client particles made \\{[^}]*squid_ink=[1-9].*"), ink);
    }
}

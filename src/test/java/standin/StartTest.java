/*
 * Boots the mod once for the whole class in a @BeforeAll and keeps everything it printed in a
 * static field. The script sets options, builds a Planarium at 8 64 8, enters it and then changes
 * the outside over several ticks. Each test only reads: a slice of that log cut between echoed
 * commands by between, or the config files written under the shared run directory. Because there
 * is a single run, no test may change the shared state or rely on the order tests run in.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.mixin.MixinClassLoader;

/** One start of the mod on the host (one per JVM), then each test reads what it printed. */
class StartTest {
    @TempDir
    static Path run;
    /**
     * Filled once by start and read by every test.
     */
    static String out;

    @BeforeAll
    static void start() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The block at 10 64 8 is set before the Planarium exists and again after entering, and
        // the delta is looked for only after the second set. The same anvil sound plays before and
        // after worldSounds is turned off, so the two slices can be compared.
        Start.run(new BufferedReader(new StringReader("""
                option blockUpdateSeconds 5
                option farRadius 96
                set 10 64 8 cobblestone
                planarium 8 64 8
                enter
                tick 100
                set 10 64 8 stone
                tick 100
                explode 14 64 8
                sound minecraft:block.anvil.land 12 64 8
                option worldSounds false
                tick 2
                sound minecraft:block.anvil.land 12 64 8
                option clouds false
                tick 2
                option enabled false
                tick 2
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    /** What was printed from one command up to another, or to the end. */
    static String between(String from, String to) {
        // A from that never appears gives indexOf -1 and substring then throws. Matching starts
        // with "> ", so only an echoed command line counts, and from works as a prefix: "sound"
        // finds the first "> sound minecraft:block.anvil.land" line.
        String rest = out.substring(out.indexOf("> " + from));
        // A null to keeps the rest of the log; otherwise the slice stops at the first later echo
        // starting with to, and a to that never follows makes substring throw.
        return to == null ? rest : rest.substring(0, rest.indexOf("> " + to));
    }

    @Test
    void theModBootedThroughTheStartShowsThePocketItsSceneryAndABlockSetOutside() {
        // The full scenery crosses its channel to the player in the pocket, and the client builds it.
        assertTrue(out.contains("-> client outside_view: active=true, pocketDim=ars_nouveau:planarium_1"), out);
        // (?s) lets . cross line breaks so the pattern can scan the whole log, and [1-9][0-9]*
        // rejects a count of 0 or one with a leading zero.
        assertTrue(out.matches("(?s).*client: scenery [1-9][0-9]* blocks.*"), out);
        // The host only sets the block: the chunk's mixin marks the scenery, and a delta follows.
        String afterSet = out.substring(out.indexOf("> set 10 64 8 stone"));
        assertTrue(afterSet.contains("-> client outside_view_delta: pocketDim=ars_nouveau:planarium_1"), afterSet);
        // Taken from the slice after the stone is set, so the earlier cobblestone does not count.
        assertTrue(afterSet.contains("changes=nbt 1 blocks"), afterSet);
    }

    @Test
    void theThreeConfigFilesAreWrittenEachWithItsOwnOptions() throws Exception {
        Path config = run.resolve("config");
        assertTrue(Files.readString(config.resolve("planariumview-common.toml")).contains("\nblockUpdateSeconds = 5"));
        assertTrue(Files.readString(config.resolve("planariumview-client.toml")).contains("\nenabled = false"));
        String server = Files.readString(config.resolve("planariumview-server.toml"));
        assertTrue(server.contains("\nkeepOutsideRunning = ") && !server.contains("\nradius = "), server);
    }

    @Test
    void channelsAreRequiredOrOptionalUnderTheirVersions() {
        // Whitespace runs become single spaces so the listing can be checked with plain contains,
        // whatever its line breaks and indentation.
        String channels = out.substring(out.indexOf("channels:"), out.indexOf("pack:")).replaceAll("\\s+", " ");
        // Splitting on " required" and subtracting one counts its occurrences; six here, one for
        // each name checked below.
        assertEquals(6, channels.split(" required").length - 1, channels);
        for (String required : List.of("outside_view", "sky", "mini_light", "walls", "ambience", "lightning")) {
            // The leading space keeps one name from matching as the tail of a longer one.
            assertTrue(channels.contains(" " + required + " v5 required"), channels);
        }
        // Each pair of channels keeps one version of its own.
        for (String paired : List.of(" mini_watch (to server) v5.mini4,", " mini_live v5.mini4,",
                " outside_mobs v5.entities8,", " view_prefs (to server) v5.entities8,")) {
            assertTrue(channels.contains(paired), channels);
        }
    }

    @Test
    void theRealLightPackIsAddedFromTheModsFilesAlwaysOnAtTheTop() {
        assertTrue(out.contains("pack: planariumview:resourcepacks/real_light, SERVER_DATA, TOP, always active"), out);
    }

    @Test
    void withoutSableTheSubLevelsStayOffAndNothingFails() throws Exception {
        // Loads the integration class through a Mixin class loader booted from
        // planariumview.mixins.json, initialising it (the true argument), then calls its static
        // available method by reflection.
        Class<?> sable = Class.forName("com.fenrimex.planariumview.integration.sable.SubLevelCompat", true,
                MixinClassLoader.boot("planariumview.mixins.json"));
        assertEquals(false, sable.getMethod("available").invoke(null));
        // The run printed neither a sub-level listing nor any "  ? " line.
        assertFalse(out.contains("sub_levels:") || out.contains("  ? "), out);
    }

    @Test
    void anExplosionOutsideIsHeardInThePocket() {
        // From the explosion up to the first sound command, so the outside sound packet and its
        // playback must both come in that span.
        String boom = between("explode", "sound");
        assertTrue(boom.contains("-> client outside_sound: pocketDim=ars_nouveau:planarium_1, "
                + "soundId=minecraft:entity.generic.explode"), boom);
        assertTrue(boom.contains("client sound minecraft:entity.generic.explode at "), boom);
    }

    /** The outside's clouds are drawn in the pocket, until the clouds option is turned off. */
    @Test
    void theOutsideCloudsAreDrawnInThePocketUntilTurnedOff() {
        // The span from entering up to the clouds option covers every tick with clouds still on.
        assertTrue(between("enter", "option clouds").matches("(?s).*clouds [1-9][0-9]* quads drawn.*"), out);
        assertTrue(between("option clouds false", "option enabled").contains("clouds not drawn"), out);
    }

    @Test
    void clientOptionsReachTheServerAndChangeWhatItSends() {
        // Starts at the first anvil sound, before worldSounds is turned off.
        assertTrue(between("sound", "option worldSounds").contains("-> client outside_sound"), out);
        String quiet = between("option worldSounds false", "option enabled");
        // This span holds the second anvil sound, which must not be sent to the client once the
        // server has the preference.
        assertTrue(quiet.contains("-> server sound_prefs: world=false") && !quiet.contains("-> client outside_sound"), quiet);
        // A null to runs to the end, covering the two ticks after the view is disabled.
        String off = between("option enabled false", null);
        assertTrue(off.contains("-> server view_toggle: enabled=false"), off);
        assertTrue(off.contains("-> client outside_view: active=false"), off);
    }
}

/*
 * Runs one long scripted start with start.mods set to all. It places modded blocks beside the
 * Planarium, in its pocket planarium_1, on a contraption and on ships, then enters, leaves and
 * jumps the time twice. Every test reads the one shared output string and checks a single mod's
 * effect within a window cut between echoed commands. A window beginning at "> tick 20" takes the
 * first such echo, the one right after the first enter.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One start with every optional mod installed (start.mods=all). */
class OptionalModsTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        // Set before Start.run, so the start already sees this value for every optional mod.
        System.setProperty("start.mods", "all");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The lunar test looks for the blood moon after time 133000, and the Dynamic Surroundings
        // test reads its season after time 486000.
        Start.run(new BufferedReader(new StringReader("""
                planarium 8 64 8
                set 9 64 8 soul_lantern
                set 10 64 8 create:creative_motor
                set 10 64 10 create:steam_whistle[powered=true]
                set 16 1 16 create:creative_motor planarium_1
                set 14 1 16 aeronautics:hot_air_burner planarium_1
                set 18 1 16 aeronautics:propeller planarium_1
                set 16 1 14 aeronautics:portable_engine planarium_1
                set 2 64 3 oak_planks
                set 2 65 3 oak_planks
                set 3 65 3 glowstone
                contraption 2 65 3 3 65 3
                set 4 64 4 aeronautics:hot_air_burner
                set 1 64 2 aeronautics:propeller
                set 2 64 4 swinginglanterns:lantern
                ship 1 63 2 4 65 4
                set 3 28 28 alexscaves:ambersol_light planarium_1
                set 4 -4 4 alexscaves:ambersol_light planarium_1
                set 2 64 14 short_grass
                set 2 64 14 snowrealmagic:snow
                set 20 1 18 short_grass planarium_1
                set 20 1 18 snowrealmagic:snow planarium_1
                set 28 1 28 swinginglanterns:lantern planarium_1
                set 20 1 22 oak_planks planarium_1
                ship 20 1 22 20 1 22 planarium_1
                enter
                tick 20
                time 133000
                tick 20
                leave
                tick 20
                time 486000
                enter
                tick 20
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theJarWallsAreNoSkyToAmbersolAndItsLightsBelowTheFloorGoAsThePlayerComes() {
        // Both ambersol lights are placed in the pocket before entering: one at y 28, the other
        // below the floor at y -4.
        String placed = out.substring(out.indexOf("> set 3 28 28"), out.indexOf("> enter"));
        assertTrue(placed.contains("server: ars_nouveau:planarium_1 3 28 28 alexscaves:ambersol_light"), placed);
        assertTrue(placed.contains("server: ars_nouveau:planarium_1 4 -4 4 alexscaves:ambersol_light"), placed);
        // indexOf("> tick 2") finds the first "> tick 20", right after entering, so the window
        // covers only the entry itself.
        String entered = out.substring(out.indexOf("> enter"), out.indexOf("> tick 2"));
        assertTrue(entered.contains("server: ars_nouveau:planarium_1 4 -4 4 minecraft:air"), entered);
        // Searched over the whole run: the light at y 28 must never be turned to air.
        assertFalse(out.contains("3 28 28 minecraft:air"), out);
    }

    @Test
    void theOutsideSeasonColoursThePocketAndBringsItsPrecipitation() {
        Matcher spring = Pattern.compile("season LATE_SPRING grass (#\\w+) precipitation rain").matcher(out);
        Matcher winter = Pattern.compile("season MID_WINTER grass (#\\w+) precipitation snow").matcher(out);
        // Both seasons must show up, and their grass colours must differ.
        assertTrue(spring.find() && winter.find(), out);
        assertNotEquals(spring.group(1), winter.group(1));
    }

    @Test
    void anOutsideLunarEventReachesThePocketWithItsStartMessage() {
        String night = out.substring(out.indexOf("> time 133000"));
        assertTrue(night.contains("-> client lunar: pocketDim=ars_nouveau:planarium_1, sourceDim=minecraft:overworld"), night);
        assertTrue(night.contains("client message: enhancedcelestials.notification.blood_moon.rise"), night);
    }

    @Test
    void sodiumKeepsTheSceneryAnimatedSpritesActive() {
        // The search starts at the first enter, so only sprite lists printed while inside count;
        // the group is the bracketed list.
        Matcher active = Pattern.compile("sprites kept active \\[([^]]*)]").matcher(out.substring(out.indexOf("> enter")));
        assertTrue(active.find() && active.group(1).contains("soul_lantern"), out);
    }

    @Test
    void aSoulLanternBesideThePlanariumColoursItsWallsAndTheJar() {
        String inside = out.substring(out.indexOf("> enter"));
        // The soul lantern at 9 64 8 sits one block along x from the Planarium at 8 64 8.
        assertTrue(inside.contains("colour light: jar level 10 rgb 1 10 15, by the west wall level 8 rgb 1 10 15, wall colours 59d9ff"),
                inside);
    }

    @Test
    void theJarsLightIsWrittenIntoFlywheelsLightData() {
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> time 133000"));
        // 16 1 16 is where the creative motor was placed in the pocket.
        assertTrue(inside.contains("flywheel light at 16 1 16: level 0, visuals drawn with 10"), inside);
    }

    @Test
    void aeronauticsMachinesInThePocketBurnBlowAndSmokeInItsMiniature() {
        String outside = out.substring(out.indexOf("> leave"));
        // large_smoke, poof and smoke must come in that order in one particles map; [ {] stops the
        // plain smoke key from matching inside large_smoke.
        assertTrue(Pattern.compile("client particles made \\{.*large_smoke=.*poof=.*[ {]smoke=").matcher(outside).find(), outside);
    }

    @Test
    void snowyBlocksAreDrawnByTheSnowModInTheSceneryAndTheMiniatureWhereTheLanternsRendererIsSkipped() {
        String outside = out.substring(out.indexOf("> leave"));
        // Read after leaving, so the snow and lanterns are seen in the miniature as well as the
        // scenery.
        assertTrue(Pattern.compile("parts drawn by Snow! Real Magic: scenery [1-9]\\d*, miniatures 2").matcher(outside).find()
                && outside.contains("lanterns held 1, drawn 0"), outside);
    }

    @Test
    void aeronauticsMachinesOnAShipBurnAndBlowInTheScenery() {
        // The ship boxed from 1 63 2 to 4 65 4 holds the hot air burner at 4 64 4 and the
        // propeller at 1 64 2.
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> time 133000"));
        assertTrue(Pattern.compile("client particles made \\{.*hot_air_ember=.*poof=").matcher(inside).find(), inside);
    }

    @Test
    void aContraptionOnAShipIsCapturedIntoTheScenery() {
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> time 133000"));
        // The contraption's blocks at 2 65 3 and 3 65 3 lie inside that ship's box, hence one
        // contraption section among the three.
        assertTrue(inside.contains("client ships: scenery 3 of 3 ship sections drawn, 1 of them a contraption's"), inside);
    }

    @Test
    void aCreateMotorOutsideHumsInTheScenery() {
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> time 133000"));
        // The creative motor outside stands at 10 64 8.
        assertTrue(inside.contains("client sound create:scape.kinetic_hum at "), inside);
        assertTrue(inside.contains("client sound create:scape.cogs"), inside);
    }

    @Test
    void aLanternOnAShipIsSkippedByItsCopyInTheScenery() {
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> time 133000"));
        // The lantern at 2 64 4 lies inside the ship's box.
        assertTrue(inside.contains("lanterns on ships held 1, drawn 0"), inside);
    }

    @Test
    void aWhistlesCopyIsTakenAsItTicksAndSoundsInTheScenery() {
        // This window reaches to leave, so it also covers the ticks after the first time jump.
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> leave"));
        assertTrue(inside.contains("client sound create:whistle"), inside);
    }

    @Test
    void createReadsTheCopysCameraAsItDrawsAndTicksIt() {
        // The miniature's copy is drawn and ticked from the camera where the copy is seen, low in the pocket's space,
        // not from the player's, at the overworld's ground (y 64 and over).
        Matcher camera = Pattern.compile("create motor drawn for the camera at \\S+ (\\S+) \\S+, ticked with the camera at \\S+ (\\S+)")
                .matcher(out.substring(out.indexOf("> leave")));
        assertTrue(camera.find(), out);
        // Each \S+ skips a coordinate, so the two groups hold only the y values of the drawing and
        // ticking cameras.
        assertTrue(Double.parseDouble(camera.group(1)) < 32 && Double.parseDouble(camera.group(2)) < 32, camera.group());
    }

    @Test
    void dynamicSurroundingsAsksTheOutsideSeasonInThePocket() {
        // Its own season at day time 486000 would be mid autumn; in the pocket the outside's is mid winter.
        String inside = out.substring(out.indexOf("> time 486000"));
        // Taken from the second time jump to the end, after the player has entered again.
        assertTrue(inside.contains("debug: Dynamic Surroundings: season mid winter, temperature"), inside);
        assertTrue(inside.contains("precipitation snow"), inside);
    }

    @Test
    void aShipInThePocketIsDrawnWithTheJarsLightTintedWithItsColour() {
        String inside = out.substring(out.indexOf("> tick 20"), out.indexOf("> time 133000"));
        // Ship 2 is the one-block ship at 20 1 22 in the pocket: drawn with nonzero block light,
        // yet 0 without the jar's light.
        assertTrue(Pattern.compile("ship 2 block at 20 1 22 drawn with block [1-9]\\d* sky \\d+ rgb 1 10 15 \\(without the jar's light block 0")
                .matcher(inside).find(), inside);
    }

    @Test
    void theSceneryAndTheMiniatureAreDrawnWithContraptionLightsColour() {
        // Both patterns search the whole output: rgb 2 10 15 for the scenery, rgb 1 10 15 for the
        // miniature.
        assertTrue(Pattern.compile("colour light: jar .*, scenery [1-9]\\d* of \\d+ blocks drawn tinted, at .* rgb 2 10 15").matcher(out).find(), out);
        assertTrue(Pattern.compile("client miniature planarium_1: .*colour light [1-9]\\d* of \\d+ blocks drawn tinted, at .* rgb 1 10 15")
                .matcher(out).find(), out);
    }
}

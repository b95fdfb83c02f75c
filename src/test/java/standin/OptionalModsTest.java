package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import standin.mixin.MixinClassLoader;

/** One start with every optional mod installed (start.mods=all). */
class OptionalModsTest {
    @TempDir
    static Path run;
    static String out;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("start.mods", "all");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start.run(new BufferedReader(new StringReader("""
                planarium 8 64 8
                set 16 5 16 alexscaves:ambersol_light planarium_1
                set 4 -4 4 alexscaves:ambersol_light planarium_1
                enter
                tick 2
                time 133000
                tick 20
                time 486000
                leave
                enter
                tick 2
                """)), new PrintStream(printed, true, StandardCharsets.UTF_8), run);
        out = printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void anInstalledModIsInModListWithItsVersionAndItsMixinsApply() throws Exception {
        ClassLoader game = MixinClassLoader.boot("planariumview.mixins.json");
        Object mods = Class.forName("net.neoforged.fml.ModList", true, game).getMethod("get").invoke(null);
        assertEquals(true, mods.getClass().getMethod("isLoaded", String.class).invoke(mods, "enhancedcelestials2core"));
        String requirements = Class.forName("com.fenrimex.planariumview.core.diagnostics.MixinHealth", true, game)
                .getMethod("requirements").invoke(null).toString();
        assertTrue(requirements.matches("(?s).*EcForecastMixin[^]]*state=OK.*"), requirements);
    }

    @Test
    void theJarWallsAreNoSkyToAmbersolAndItsLightsBelowTheFloorGoAsThePlayerComes() {
        String placed = out.substring(out.indexOf("> set 16 5 16"), out.indexOf("> enter"));
        assertTrue(placed.contains("server: ars_nouveau:planarium_1 16 5 16 alexscaves:ambersol_light"), placed);
        assertTrue(placed.contains("server: ars_nouveau:planarium_1 4 -4 4 alexscaves:ambersol_light"), placed);
        String entered = out.substring(out.indexOf("> enter"), out.indexOf("> tick 2"));
        assertTrue(entered.contains("server: ars_nouveau:planarium_1 4 -4 4 minecraft:air"), entered);
        assertFalse(out.contains("16 5 16 minecraft:air"), out);
    }

    @Test
    void theOutsideSeasonColoursThePocketAndBringsItsPrecipitation() {
        Matcher spring = Pattern.compile("season LATE_SPRING grass (#\\w+) precipitation rain").matcher(out);
        Matcher winter = Pattern.compile("season MID_WINTER grass (#\\w+) precipitation snow").matcher(out);
        assertTrue(spring.find() && winter.find(), out);
        assertNotEquals(spring.group(1), winter.group(1));
    }

    @Test
    void anOutsideLunarEventReachesThePocketWithItsStartMessage() {
        String night = out.substring(out.indexOf("> time 133000"));
        assertTrue(night.contains("-> client lunar: pocketDim=ars_nouveau:planarium_1, sourceDim=minecraft:overworld"), night);
        assertTrue(night.contains("client message: enhancedcelestials.notification.blood_moon.rise"), night);
    }
}

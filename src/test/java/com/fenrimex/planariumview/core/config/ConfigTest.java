/*
 * Checks how the Config accessors combine the raw options. It covers the master switch, the
 * lighting and cave fog modes, the world's server file, and compatibilities for mods that are
 * absent under test.
 */
package com.fenrimex.planariumview.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path dir;

    @BeforeEach
    void loadDefaults() {
        // Loading a fresh file from the temporary directory resets every client option to its
        // default before each test. Unloading the server spec means no world config is loaded yet.
        Config.CLIENT_SPEC.load(dir.resolve("planariumview-client.toml"));
        Config.SERVER_SPEC.unload();
    }

    @Test
    void masterSwitchTurnsEveryClientOptionOff() {
        assertTrue(Config.syncSky() && Config.weather() && Config.outsideMobs());
        assertEquals(4, Config.neighborPlanariums());
        // With ENABLED false, every derived option is forced off and the counts drop to 0, even
        // though their own settings keep their defaults.
        Config.ENABLED.set(false);
        assertFalse(Config.syncSky() || Config.realLighting() || Config.outsideLight() || Config.weather()
                || Config.clouds() || Config.worldSounds() || Config.outsideMobs() || Config.outsideVehicles()
                || Config.darkCaves());
        assertEquals(0, Config.neighborPlanariums());
        assertEquals(0, Config.outsideMobLimit());
    }

    @Test
    void serverPermissionsFollowTheWorldOnceItsConfigLoads() throws Exception {
        // Before the world's config: the area may run, miniatures may not, the cap is the default.
        assertTrue(Config.outsideLive());
        // 32 is the outside mob cap before any world file is loaded.
        assertEquals(32, Config.outsideMobLimit());
        assertFalse(Config.miniatureLive() || Config.miniatureMobs() || Config.miniatureEntities());
        assertEquals(4, Config.miniatureLiveMax());

        Path server = dir.resolve("planariumview-server.toml");
        // The world file turns the outside off and miniatures on, with a cap of 9. Keys it leaves
        // out keep their defaults, so the miniature mob limit stays 32.
        Files.writeString(server, "keepOutsideRunning = false\nkeepMiniaturesRunning = true\nmaxRunningMiniatures = 9\n");
        Config.SERVER_SPEC.load(server);
        assertFalse(Config.outsideLive() || Config.outsideMobs() || Config.outsideVehicles() || Config.mobSounds());
        assertTrue(Config.miniatureLive() && Config.miniatureLiveView() && Config.miniatureVehicles());
        assertEquals(32, Config.miniatureMobLimit());
        assertEquals(9, Config.miniatureLiveMax());
    }

    @Test
    void absentModsKeepTheirCompatibilitiesOff() {
        // The raw switches default to true, yet every accessor below reports false, because the
        // mods they depend on are not loaded.
        assertTrue(Config.SUB_LEVEL_VIEWS.get() && Config.AMBIENT_SOUNDS.get() && Config.LUNAR_EVENTS.get()
                && Config.OUTSIDE_AMBIENCE.get());
        assertFalse(Config.subLevelViews() || Config.ambientSounds() || Config.lunarEvents()
                || Config.outsideAmbience() || Config.coloredLight() || Config.jarColoredLight());
    }

    @Test
    void lightingAndCaveFogModes() {
        assertTrue(Config.syncSky() && Config.realLighting() && Config.outsideLight());
        // SKY_AND_SCENERY keeps the sky and real lighting but drops the outside light; OFF drops
        // all three.
        Config.LIGHTING.set(Config.Lighting.SKY_AND_SCENERY);
        assertTrue(Config.syncSky() && Config.realLighting());
        assertFalse(Config.outsideLight());
        Config.LIGHTING.set(Config.Lighting.OFF);
        assertFalse(Config.syncSky() || Config.realLighting() || Config.outsideLight());
        assertFalse(Config.darkCaves());
        Config.CAVE_FOG.set(Config.CaveFog.DARK);
        assertTrue(Config.darkCaves());
    }
}

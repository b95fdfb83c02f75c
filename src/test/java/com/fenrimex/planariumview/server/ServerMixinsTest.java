/*
 * Runs each scene of ServerMixinScenes inside the class loader that MixinClassLoader.boot returns
 * for planariumview.mixins.json, so the PocketWorld the scene builds uses game classes with the
 * mod's mixins applied. The scene class is loaded and initialised by name, its static method is
 * called with this test's temp directory, and any exception it throws is rethrown unwrapped.
 */
package com.fenrimex.planariumview.server;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.mixin.MixinClassLoader;

/** Server jobs reached through the mod's mixins: the scenes of ServerMixinScenes, run in the host's game class loader. */
class ServerMixinsTest {
    @TempDir
    Path dir;

    void scene(String name) throws Throwable {
        Class<?> scenes = Class.forName(getClass().getPackageName() + ".ServerMixinScenes", true,
                MixinClassLoader.boot("planariumview.mixins.json"));
        try {
            // The target is null because every scene is static.
            scenes.getMethod(name, Path.class).invoke(null, dir);
        } catch (InvocationTargetException e) {
            // Rethrows the scene's own error, so a failed assertion is reported as such rather
            // than as an InvocationTargetException.
            throw e.getCause();
        }
    }

    @Test
    void outsideMobsStreamNearestFirstWithTheirSynchedDataAndLeaveWhenGone() throws Throwable {
        scene("outsideMobs");
    }

    @Test
    void aHurtMobShownInThePocketFlashesThereToo() throws Throwable {
        scene("animationEvents");
    }

    @Test
    void aWatchedMobKeepsStrollingUntilNobodyWatchesIt() throws Throwable {
        scene("strolling");
    }
}

// Stand-in for NeoForge's GameTestHooks, written for this project's callers: whether game tests
// run, asked of a system property.
package net.neoforged.neoforge.gametest;

public class GameTestHooks {
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest");
    }
}

package com.fenrimex.planariumview.integration.better_clouds;

import java.lang.reflect.Method;

/**
 * Interroge Better Clouds par reflexion via sa methode statique
 * {@code BetterClouds.isEnabled()}. On tolere son absence.
 */
public final class BetterCloudsCompat {
    private static Method isEnabled;
    /**
     * The lookup runs once, and a failed lookup is never retried.
     */
    private static boolean looked;

    private BetterCloudsCompat() {
    }

    /** Better Clouds est-il charge dans l'instance, actif ou non ? */
    public static boolean installed() {
        lookup();
        return isEnabled != null;
    }

    /** Better Clouds est-il actif ? */
    public static boolean active() {
        lookup();
        if (isEnabled == null) return false;
        try {
            // Any throwable, including a null result that fails to unbox, counts as inactive.
            return (boolean) isEnabled.invoke(null);
        } catch (Throwable t) {
            // Toute erreur vaut inactif.
            return false;
        }
    }

    private static void lookup() {
        if (looked) return;
        looked = true;
        try {
            Class<?> bc = Class.forName("com.qendolin.betterclouds.BetterClouds");
            isEnabled = bc.getMethod("isEnabled");
        } catch (Throwable t) {
            isEnabled = null;
        }
    }
}

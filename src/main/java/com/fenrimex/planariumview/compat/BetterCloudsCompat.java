/*
 * Looks up BetterClouds' static isEnabled once, then reports whether the mod is present and
 * whether its toggle is on, with false on any failure.
 */
package com.fenrimex.planariumview.compat;

import java.lang.reflect.Method;

/** Reflective check of BetterClouds' global toggle. */
public final class BetterCloudsCompat {

    private static Method isEnabled;
    private static boolean looked;

    private BetterCloudsCompat() {
    }

    public static boolean installed() {
        lookup();
        return isEnabled != null;
    }

    public static boolean active() {
        lookup();
        if (isEnabled == null) return false;
        try {
            // A null result fails to unbox and, like any throw from the call, ends in false.
            return (Boolean) isEnabled.invoke(null);
        } catch (Throwable t) {
            return false;
        }
    }

    private static void lookup() {
        if (looked) return;
        looked = true;
        try {
            isEnabled = Class.forName("com.qendolin.betterclouds.BetterClouds").getMethod("isEnabled");
        } catch (Throwable t) {
            isEnabled = null;
        }
    }
}

// Stand-in for Better Clouds, written for this project's callers: the mod's entry, whose clouds
// are drawn while it is enabled.
package com.qendolin.betterclouds;

public final class BetterClouds {
    private static boolean enabled = true;

    private BetterClouds() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

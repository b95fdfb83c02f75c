package com.fenrimex.planariumview.server;

/**
 * One static counter shared by every caller, with no locking. The last capture of a tick can still
 * overshoot, because available only checks spending before the capture runs.
 */
final class CaptureBudget {
    /** How much of every server tick panorama captures may take (6 of the 50ms). */
    static final long PER_TICK_NANOS = 6_000_000L;

    private static long used;

    private CaptureBudget() {}

    static void reset() {
        used = 0;
    }

    static boolean available() {
        return used < PER_TICK_NANOS;
    }

    static void spend(long nanos) {
        used += nanos;
    }
}

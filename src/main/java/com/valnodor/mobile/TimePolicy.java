/*
 * Static clamps for lock and timer delays, plus the countdown arithmetic LockState relies on. It
 * holds no state.
 */
package com.valnodor.mobile;

/** Pure policy for user-configured delays and elapsed-time accounting. */
public final class TimePolicy {
    private TimePolicy() { }

    /** Bounds day-based values to one to thirty. */
    public static int days(int value) { return Math.max(1, Math.min(30, value)); }

    /** Clamps a daily-lock delay to one to thirty 24-hour periods. */
    public static long delay(long value) { return Math.max(86_400_000L, Math.min(2_592_000_000L, value)); }

    /** Clamps a timer delay to one minute to thirty days. */
    public static long timerDelay(long value) { return Math.max(60_000L, Math.min(2_592_000_000L, value)); }

    /**
     * Advances by elapsed monotonic time only within the boot in which the sample was taken. A boot change, or elapsed
     * time going backwards, leaves the stored remaining time unchanged.
     */
    public static long remaining(long stored, long lastElapsed, long currentElapsed, int lastBoot, int currentBoot) {
        // A negative stored value counts as zero remaining.
        long storedRemaining = Math.max(0L, stored);
        if (lastBoot != currentBoot || currentElapsed < lastElapsed) return storedRemaining;
        // Example: stored 5,000 with elapsed moving from 1,000 to 3,000 gives 3,000. Any overshoot
        // floors at 0.
        return Math.max(0L, storedRemaining - (currentElapsed - lastElapsed));
    }
}

/*
 * Holds one app's minimum and limit in minutes, with an optional repeating window length and
 * anchor timestamp. All values are checked in the constructor and kept in final fields. The budget
 * round-trips through a comma-separated string via encode and parse. It turns foreground time in
 * milliseconds into an exhausted flag or a time left. It also maps a timestamp to the start of the
 * window that usage is counted from.
 */
package com.valnodor.mobile;

/**
 * Daily or repeating minimum and limit budget for one application. A zero
 * window is a calendar day; a positive window repeats from the window anchor.
 */
public final class AppBudget {
    public final int minimumMinutes;
    public final int limitMinutes;
    public final int windowMinutes;
    public final long windowAnchor;

    public AppBudget(int minimumMinutes, int limitMinutes) {
        this(minimumMinutes, limitMinutes, 0, 0L);
    }

    public AppBudget(int minimumMinutes, int limitMinutes, int windowMinutes,
                     long windowAnchor) {
        // Both values must be 0–1440, one day's minutes; a zero limit means no limit, and a
        // non-zero limit may not be below the minimum.
        if (minimumMinutes < 0 || limitMinutes < 0
                || minimumMinutes > 1440 || limitMinutes > 1440
                || (limitMinutes > 0 && minimumMinutes > limitMinutes))
            throw new IllegalArgumentException("Invalid daily budget");
        // A repeating window may be at most 1439 minutes and needs a non-zero limit no longer than
        // the window: 30 in a 60-minute window passes, 90 throws.
        if (windowMinutes < 0 || windowMinutes > 1439 || windowAnchor < 0
                || (windowMinutes > 0 && (limitMinutes == 0
                || limitMinutes > windowMinutes)))
            throw new IllegalArgumentException(
                    "Allowance must fit within the repeating window");
        this.minimumMinutes = minimumMinutes;
        this.limitMinutes = limitMinutes;
        this.windowMinutes = windowMinutes;
        this.windowAnchor = windowAnchor;
    }

    /**
     * Null, too few fields or out-of-range values all fall back to a 0,0 budget; any field count
     * other than four is read as minimum and limit only.
     */
    public static AppBudget parse(String raw) {
        try {
            String[] parts = raw.split(",");
            int minimum = Integer.parseInt(parts[0]);
            int limit = Integer.parseInt(parts[1]);
            if (parts.length == 4)
                return new AppBudget(minimum, limit, Integer.parseInt(parts[2]),
                        Long.parseLong(parts[3]));
            return new AppBudget(minimum, limit);
        } catch (RuntimeException exception) { return new AppBudget(0, 0); }
    }

    public boolean exhausted(long usedForeground) {
        // The long factor widens the limit before converting to ms; 30 minutes is 1,800,000 ms.
        return limitMinutes > 0 && usedForeground
                >= limitMinutes * 60_000L;
    }

    public long remaining(long usedForeground) {
        if (limitMinutes == 0) return Long.MAX_VALUE;
        // Negative usage counts as zero, and the result never goes below zero.
        return Math.max(0L, limitMinutes * 60_000L
                - Math.max(0L, usedForeground));
    }

    public boolean repeats() { return windowMinutes > 0; }

    /** Start of the usage window containing {@code timestamp}. */
    public long windowStart(long timestamp, long dayStart) {
        if (!repeats()) return dayStart;
        long length = windowMinutes * 60_000L;
        // Before the anchor no window has begun, so the timestamp itself is returned.
        if (timestamp < windowAnchor) return timestamp;
        long elapsed = timestamp - windowAnchor;
        // Integer division rounds down to whole windows: anchor 0, 60-minute window, timestamp at
        // 150 minutes gives 150/60·60 = 120 minutes.
        return windowAnchor + elapsed / length * length;
    }

    public String encode() {
        String value = minimumMinutes + "," + limitMinutes;
        // Window fields are written only when repeating, matching the two- and four-field forms
        // parse reads.
        if (repeats()) value += "," + windowMinutes + "," + windowAnchor;
        return value;
    }

    public static String label(int minutes) {
        if (minutes == 0) return "No daily limit";
        if (minutes < 60) return minutes + " minutes";
        int remainder = minutes % 60;
        // 90 gives "1h 30m", 60 gives "1 hour", 120 gives "2 hours".
        return remainder == 0
                ? (minutes / 60) + (minutes == 60 ? " hour" : " hours")
                : (minutes / 60) + "h " + remainder + "m";
    }
}

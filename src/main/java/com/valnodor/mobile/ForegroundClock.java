/*
 * Sums the time in which at least one component is in the foreground, clipped to the window from
 * start to end.
 */
package com.valnodor.mobile;

import java.util.HashSet;
import java.util.Set;

/** Pure foreground-time accumulator for usage-event replay. */
public final class ForegroundClock {

    private final long start;
    private final long end;
    private long total;
    /**
     * -1 means no interval is open; otherwise this holds when the first active component resumed,
     * never earlier than start.
     */
    private long begin = -1;
    private final Set<String> active = new HashSet<>();

    public ForegroundClock(long start, long end) {
        this.start = start;
        this.end = Math.max(start, end);
    }

    public void resume(String component, long time) {
        // A new interval opens only when nothing is active, so a repeated resume never resets
        // begin.
        if (active.isEmpty()) begin = Math.max(start, time);
        active.add(component);
    }

    public void pause(String component, long time) {
        active.remove(component);
        if (active.isEmpty()) close(time);
    }

    public void stopAll(long time) {
        active.clear();
        close(time);
    }

    private void close(long time) {
        if (begin < 0) return;
        total += Math.max(0, Math.min(time, end) - begin);
        begin = -1;
    }

    public long used() {
        // With a window of 0 to 100, a resume at -50 opens at 0 and a pause at 30 adds 30. A
        // resume at 80 left open adds 20, for a total of 50.
        return Math.min(end - start, total + (begin < 0 ? 0 : Math.max(0, end - begin)));
    }
}

/*
 * Replays usage events to measure how many milliseconds one package spent in the foreground, from
 * the budget's window start up to now. ForegroundClock does the interval arithmetic and clamps it
 * to that window.
 */
package com.valnodor.mobile;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Calendar;

public final class DailyUsage {

    private DailyUsage() {}

    public static long read(Context context, String packageName, long now) {
        return read(context, packageName, now, new AppBudget(0, 0));
    }

    public static long read(Context context, String packageName, long now, AppBudget budget) {
        long start = budget.windowStart(now, History.midnight(now));
        Calendar scan = Calendar.getInstance();
        scan.setTimeInMillis(start);
        // Scanning from one calendar day earlier catches a resume that happened before the window
        // and is still open; the clock counts it only from the window start.
        scan.add(Calendar.DATE, -1);
        UsageEvents events = context.getSystemService(UsageStatsManager.class)
                .queryEvents(scan.getTimeInMillis(), now);
        UsageEvents.Event event = new UsageEvents.Event();
        ForegroundClock clock = new ForegroundClock(start, now);
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            long time = event.getTimeStamp();
            int type = event.getEventType();
            // Screen-off, shutdown and startup events end every open interval whatever package
            // they carry, so they are handled before the package filter.
            if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE ||
                    type == UsageEvents.Event.DEVICE_SHUTDOWN ||
                    type == UsageEvents.Event.DEVICE_STARTUP) {
                clock.stopAll(time);
                continue;
            }
            if (!packageName.equals(event.getPackageName())) continue;
            // Keying by activity lets overlapping activities of the app count once; String.valueOf
            // turns a null class name into the string "null".
            String component = String.valueOf(event.getClassName());
            if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                clock.resume(component, time);
            } else if (type == UsageEvents.Event.ACTIVITY_PAUSED ||
                    type == UsageEvents.Event.ACTIVITY_STOPPED) {
                clock.pause(component, time);
            }
        }
        return clock.used();
    }
}

/*
 * Foreground service that every minute runs a usage sample on its own thread, unless the previous
 * one is still running. Each sample collects today's usage from History and compares it with every
 * budget in "goals". It posts goal, limit and evening alerts at most once per key recorded in
 * "sent", then stores lastSync or syncError in "settings". The alive flag ties the parts together:
 * the first start command posts the tick, later start commands do not post it again, and onDestroy
 * stops the rescheduling.
 */
package com.valnodor.mobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerService extends Service {
    private Handler handler = new Handler();
    private Thread worker;
    private volatile boolean alive;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops the loop once onDestroy has cleared alive, even if a tick was already queued.
            if (!alive) return;
            // A new thread starts only when no earlier sample is still running, but the tick is
            // rescheduled either way.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(() -> sample());
                worker.start();
            }
            handler.postDelayed(this, 60_000L);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(21, Notices.make(this, "Valnodor • usage journal",
                "Saving daily history on this phone · check every minute", true));
        if (!alive) {
            alive = true;
            handler.post(tick);
        }
        return START_STICKY;
    }

    private void sample() {
        SharedPreferences s = getSharedPreferences("settings", MODE_PRIVATE);
        // This warning goes through Notices.send directly, without alert, so it is posted on every
        // sample while limits exist and either check fails.
        if (!TimerLocks.limited(this).isEmpty() &&
                (!History.access(this) || !AppLimitService.enforcing(this)))
            Notices.send(this, 29, "App timers need attention",
                    "Restore Usage access and automatic closing in Valnodor to enforce your limits.");
        try (History h = new History(this)) {
            h.collect(2);
            String today = History.day(System.currentTimeMillis());
            List<History.Row> rows = h.rows(today, today, "", "Time");
            Map<String, Long> usage = new HashMap<>();
            for (History.Row r : rows) usage.put(r.pkg, r.ms);
            SharedPreferences goals = getSharedPreferences("goals", MODE_PRIVATE);
            SharedPreferences sent = getSharedPreferences("sent", MODE_PRIVATE);
            for (Map.Entry<String, ?> e : goals.getAll().entrySet()) {
                if (!(e.getValue() instanceof String)) continue;
                AppBudget b = AppBudget.parse((String) e.getValue());
                String pkg = e.getKey();
                // Repeating budgets set max to 0, so they never get the daily-limit alert.
                int min = b.minimumMinutes, max = b.repeats() ? 0 : b.limitMinutes;
                // Usage is truncated to whole minutes, for example 119,999 ms gives 1.
                long minutes = usage.getOrDefault(pkg, 0L) / 60_000L;
                String name = pkg;
                // If the label lookup throws, the package name is shown instead.
                try { name = getPackageManager().getApplicationLabel(
                        getPackageManager().getApplicationInfo(pkg, 0)).toString(); } catch (Exception ignored) {}
                if (min > 0 && minutes >= min) {
                    // Keys combine the day, the package and the alert kind, so each alert fires at
                    // most once per app per day.
                    alert(sent, today + pkg + "goal", name + " • goal reached",
                            minutes + " minutes today. Your daily minimum is " + min + " minutes.");
                }
                if (max > 0 && minutes >= max) {
                    alert(sent, today + pkg + "limit", name + " • daily limit",
                            minutes + " minutes today. Your chosen limit is " + max + " minutes. Time for a break.");
                }
                Calendar night = Calendar.getInstance();
                // From 20:00 local time, an unmet minimum triggers the evening reminder.
                if (min > 0 && night.get(Calendar.HOUR_OF_DAY) >= 20 && minutes < min)
                    alert(sent, today + pkg + "evening", name + " • daily goal",
                            (min - minutes) + " minutes left to reach your minimum today.");
            }
            for (String sensitive : new String[]{"porn", "escort"}) {
                LockState state = new LockState(this, sensitive);
                if (state.pending() && state.remaining() == 0)
                    alert(sent, sensitive + getSharedPreferences("locks", MODE_PRIVATE).getLong(sensitive + ".requestId", 0),
                            "Unblock delay complete", sensitive +
                                    " protection remains active until you confirm in Valnodor.");
            }
            s.edit().putLong("lastSync", System.currentTimeMillis()).remove("syncError").apply();
        } catch (Exception e) {
            // The catch covers History failures and everything after them; a null message is
            // replaced with a fixed text.
            s.edit().putString("syncError", e.getMessage() == null ? "Usage data unavailable" : e.getMessage()).apply();
        }
    }

    private void alert(SharedPreferences sent, String key, String title, String body) {
        // The notification id is the key's hash code, and the flag is written with apply(), which
        // saves in the background.
        if (sent.getBoolean(key, false)) return;
        Notices.send(this, key.hashCode(), title, body);
        sent.edit().putBoolean(key, true).apply();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        alive = false;
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}

/*
 * Stores per-app time budgets in the "goals" preferences and pairs each with a delay lock kept
 * under a "timer."-prefixed key in "locks", so a budget change that loosens a limit is refused
 * until that lock is ready. save and remove check relaxes and ready before writing, commit the
 * goals change first, and only then cancel or adjust the lock. The update reset has two steps:
 * prepareUpdateReset records once whether any budgets exist, and resetForUpdate clears goals and
 * sets a cleanup marker before clearing lock entries. finishResetCleanup, called at the start of
 * prepare, save and the reset itself, completes a reset that stopped halfway.
 */
package com.valnodor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TimerLocks {
    private static final String PASS_PREFIX = "__v17_timer_pass__.";
    private static final String MIGRATED = "__v17_timer_pass_migrated__";
    private static final String RESET_AVAILABLE = "__v18_reset_available__";
    private static final String RESET_CLEANUP = "__v18_reset_cleanup__";

    private TimerLocks() {}

    public static synchronized boolean prepareUpdateReset(Context c) {
        SharedPreferences p = c.getSharedPreferences("goals", Context.MODE_PRIVATE);
        // Finish an interrupted reset before checking whether a new one is needed.
        finishResetCleanup(c);
        // The key stays present after a reset, because resetForUpdate writes it back as false, so
        // preparation runs at most once and a finished reset is not offered again.
        if (p.contains(RESET_AVAILABLE)) return false;
        SharedPreferences.Editor e = p.edit().remove(MIGRATED);
        boolean timers = false;
        // Any String value counts as a timer because budgets are stored encoded as strings;
        // pass-prefixed keys are dropped in the same edit as MIGRATED.
        for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
            if (entry.getValue() instanceof String) timers = true;
            if (entry.getKey().startsWith(PASS_PREFIX)) e.remove(entry.getKey());
        }
        // The flag is stored even when no timer was found, but the method returns true only if the
        // commit succeeds and a timer exists.
        return e.putBoolean(RESET_AVAILABLE, timers).commit() && timers;
    }

    public static boolean updateResetAvailable(Context c) {
        return c.getSharedPreferences("goals", Context.MODE_PRIVATE).getBoolean(RESET_AVAILABLE, false);
    }

    public static synchronized boolean resetForUpdate(Context c) {
        if (!updateResetAvailable(c)) return false;
        SharedPreferences p = c.getSharedPreferences("goals", Context.MODE_PRIVATE);
        // clear() also wipes RESET_AVAILABLE, so it is written back as false in the same commit
        // that sets the cleanup marker; if the process stops after this commit, the next
        // finishResetCleanup removes the lock entries.
        if (!p.edit().clear().putBoolean(RESET_AVAILABLE, false).putBoolean(RESET_CLEANUP, true).commit()) return false;
        return finishResetCleanup(c);
    }

    private static boolean finishResetCleanup(Context c) {
        SharedPreferences goals = c.getSharedPreferences("goals", Context.MODE_PRIVATE);
        // Returns true with nothing to do when no reset is pending.
        if (!goals.getBoolean(RESET_CLEANUP, false)) return true;
        SharedPreferences locks = c.getSharedPreferences("locks", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = locks.edit();
        for (String key : locks.getAll().keySet()) if (key.startsWith("timer.")) e.remove(key);
        // The marker is removed only after the lock removals commit, so a failed commit leaves it
        // in place for a retry.
        return e.commit() && goals.edit().remove(RESET_CLEANUP).commit();
    }

    public static LockState lock(Context c, String pkg) {
        LockState l = new LockState(c, "timer." + pkg);
        // Make sure the timer lock is explicitly enabled.
        if (!l.enabled()) l.enable();
        return l;
    }

    public static boolean ready(Context c, String pkg) {
        LockState l = lock(c, pkg);
        // Ready means the lock reports a pending request with zero time remaining.
        return l.pending() && l.remaining() == 0;
    }

    /**
     * Example with an old limit of 30 minutes: null, a limit of 0 or 45, or any change of window
     * length all count as relaxing, while 20 minutes in the same window does not; an old limit of
     * 0 never relaxes.
     */
    public static boolean relaxes(AppBudget old, AppBudget candidate) {
        return old.limitMinutes > 0 && (candidate == null || candidate.limitMinutes == 0
                || candidate.limitMinutes > old.limitMinutes
                || candidate.windowMinutes != old.windowMinutes);
    }

    public static synchronized boolean save(Context c, String pkg, AppBudget candidate, long requestedMs) {
        if (!finishResetCleanup(c)) throw new IllegalStateException("Timer reset cleanup could not finish");
        SharedPreferences p = c.getSharedPreferences("goals", Context.MODE_PRIVATE);
        AppBudget current = AppBudget.parse(p.getString(pkg, "0,0"));
        LockState l = lock(c, pkg);
        if (candidate.repeats()) {
            // A repeating budget keeps its existing anchor only when the window length is
            // unchanged and an anchor was set; otherwise the window starts now.
            long anchor = current.windowMinutes == candidate.windowMinutes && current.windowAnchor > 0
                    ? current.windowAnchor : System.currentTimeMillis();
            candidate = new AppBudget(candidate.minimumMinutes, candidate.limitMinutes, candidate.windowMinutes, anchor);
        }
        long delay = TimePolicy.timerDelay(requestedMs);
        // Tightening cannot shorten the lock: with a 60-minute limit and a 24-hour stored delay, a
        // new 30-minute limit that asks for a 1-hour delay keeps the 24-hour delay unless the lock
        // is already ready.
        if (current.limitMinutes > 0 && candidate.limitMinutes > 0
                && candidate.limitMinutes < current.limitMinutes
                && delay < l.delayMs() && !ready(c, pkg)) delay = l.delayMs();
        // p.contains is required because a missing package parses as "0,0" and would otherwise
        // look unchanged and never be written.
        if (p.contains(pkg) && current.encode().equals(candidate.encode()) && delay == l.delayMs()) return true;
        // Relaxing the budget, or cutting the delay on an active limit, needs a ready lock;
        // without one the method returns false and writes nothing.
        boolean locked = relaxes(current, candidate)
                || (current.limitMinutes > 0 && delay < l.delayMs());
        if (locked && !ready(c, pkg)) return false;
        if (!p.edit().putString(pkg, candidate.encode()).commit())
            throw new IllegalStateException("Timer could not be saved");
        // A used-up ready state or a changed delay cancels the pending request before the new
        // delay is stored.
        if (locked || delay != l.delayMs()) l.cancel();
        l.setDelayMs(delay);
        return true;
    }

    public static synchronized boolean remove(Context c, String pkg) {
        SharedPreferences p = c.getSharedPreferences("goals", Context.MODE_PRIVATE);
        AppBudget current = AppBudget.parse(p.getString(pkg, "0,0"));
        // relaxes(current, null) is true whenever a limit is active, so only budgets with no limit
        // can be removed without a ready lock.
        if (relaxes(current, null) && !ready(c, pkg)) return false;
        if (!p.edit().remove(pkg).commit())
            throw new IllegalStateException("Timer could not be removed");
        lock(c, pkg).cancel();
        return true;
    }

    /**
     * Lists packages whose stored budget has a limit above zero; other preference types are
     * skipped.
     */
    public static List<String> limited(Context c) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : c.getSharedPreferences("goals", Context.MODE_PRIVATE).getAll().entrySet())
            if (e.getValue() instanceof String && AppBudget.parse((String) e.getValue()).limitMinutes > 0)
                out.add(e.getKey());
        return out;
    }

    public static boolean pause(Context c) {
        List<String> packages = limited(c);
        // Stops at the first package that is not ready, before any setting is changed.
        for (String pkg : packages) if (!ready(c, pkg)) return false;
        if (!c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("limitsEnabled", false).commit())
            throw new IllegalStateException("Could not pause timers");
        // Locks are cancelled only after limitsEnabled is committed as false.
        for (String pkg : packages) lock(c, pkg).cancel();
        return true;
    }
}

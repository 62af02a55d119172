/*
 * Enforces AppBudget limits from an accessibility service. Window-state events record the
 * foreground package, and both those events and a two-second main-thread tick call check().
 * check() needs limits enabled, History.access, the screen on and unlocked, a non-zero limit and a
 * non-essential package. It then reads usage through DailyUsage.read on a single worker thread.
 * Back on the main thread it checks everything again before pressing Home, shows a toast and sends
 * at most one notification per window. The busy flag keeps one such round trip in flight, and
 * alive stops work after destroy.
 */
package com.valnodor.mobile;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accessibility observer and enforcer of application budgets. It only
 * watches while Limits are enabled and returns the user Home when the
 * allowance is spent. Essential communication, Home/IME, Settings/Dialer and
 * emergency surfaces remain usable.
 */
public class AppLimitService extends AccessibilityService {
    /**
     * Public static flag set on connect and cleared on destroy, showing whether the service is
     * currently bound.
     */
    public static volatile boolean connected;
    private final Handler handler = new Handler();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keyboard packages captured at connect; their events are ignored so opening an IME does not
     * replace the tracked app.
     */
    private final Set<String> keyboards = new HashSet<>();
    private String foreground = "";
    /**
     * elapsedRealtime of the last successful Home press, used to space presses apart.
     */
    private long lastHome;
    /**
     * alive gates the tick and every callback; busy stays set from the moment a usage read is
     * queued until its posted callback finishes or the read throws.
     */
    private volatile boolean alive, busy;

    public static boolean authorized(Context context) {
        for (AccessibilityServiceInfo service : context
                .getSystemService(AccessibilityManager.class)
                .getEnabledAccessibilityServiceList(-1)) {
            ServiceInfo info = service.getResolveInfo().serviceInfo;
            // Package and class name must both match, so only this service counts.
            if (context.getPackageName().equals(info.packageName)
                    && AppLimitService.class.getName().equals(info.name))
                return true;
        }
        return false;
    }

    public static boolean enforcing(Context context) {
        return authorized(context) && History.access(context)
                && context.getSharedPreferences("settings",
                Context.MODE_PRIVATE).getBoolean("limitsEnabled", false);
    }

    /**
     * Conservative allow-list: launcher, keyboards, dialer, emergency, system
     * interface, settings, this app and installer paths are never blocked.
     */
    public static boolean essential(Context context, String target) {
        // Fixed names and substrings are checked before any system lookups; a null target counts
        // as essential.
        if (target == null || target.equals(context.getPackageName())
                || target.equals("android")
                || target.equals("com.android.systemui")
                || target.equals("com.android.settings")
                || target.contains("permissioncontroller")
                || target.contains("packageinstaller")) return true;
        // The current default launcher is resolved on every call, so a launcher change is picked
        // up.
        ResolveInfo home = context.getPackageManager().resolveActivity(new Intent(
                Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (home != null && target.equals(home.activityInfo.packageName))
            return true;
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        if (telecom != null && target.equals(telecom.getDefaultDialerPackage()))
            return true;
        for (InputMethodInfo keyboard : context
                .getSystemService(InputMethodManager.class).getEnabledInputMethodList())
            if (target.equals(keyboard.getPackageName())) return true;
        // Any package whose name contains "emergency" is exempt.
        return target.equals("com.android.phone")
                || target.equals("com.android.server.telecom")
                || target.contains("emergency");
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        alive = true;
        connected = true;
        for (InputMethodInfo keyboard : getSystemService(InputMethodManager.class)
                .getEnabledInputMethodList())
            keyboards.add(keyboard.getPackageName());
        // Starts the periodic check so an app that stays open is still caught without new window
        // events.
        handler.post(tick);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) return;
        String next = event.getPackageName().toString();
        // System UI and keyboards keep the previous foreground app, so pulling down the shade or
        // typing does not change which app is tracked.
        if (next.equals("com.android.systemui") || keyboards.contains(next))
            return;
        foreground = next;
        check();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!alive) return;
            check();
            // Reposts after each check until alive is false or destroy removes the callbacks.
            handler.postDelayed(this, 2_000);
        }
    };

    private void check() {
        // Cheap guards come first; busy stops a second worker read while one is pending.
        if (!alive || busy || foreground.isEmpty()
                || !getSharedPreferences("settings", MODE_PRIVATE)
                .getBoolean("limitsEnabled", false) || !History.access(this)) return;
        // Nothing is enforced while the screen is off or the lock screen is showing.
        if (!getSystemService(PowerManager.class).isInteractive()
                || getSystemService(KeyguardManager.class).isKeyguardLocked())
            return;
        // Fixes the package this round is about, so the callback can tell if the user has moved
        // on.
        String watched = foreground;
        AppBudget budget = AppBudget.parse(getSharedPreferences("goals",
                MODE_PRIVATE).getString(watched, "0,0"));
        // A missing entry parses as 0,0, meaning no limit, and stops here.
        if (budget.limitMinutes == 0 || essential(this, watched)) return;
        // From here busy must be cleared on every path: by the finally in the posted callback, or
        // by the catch if the read throws.
        busy = true;
        worker.execute(() -> {
            try {
            long now = System.currentTimeMillis();
            // The usage read runs off the main thread on the single worker.
            long used = DailyUsage.read(this, watched, now, budget);
            handler.post(() -> {
                try {
                // Re-check on the main thread; the budget or window may have changed meanwhile.
                if (!alive || !foreground.equals(watched)
                        || !getSystemService(PowerManager.class).isInteractive()
                        || getSystemService(KeyguardManager.class).isKeyguardLocked()
                        || !getSharedPreferences("settings", MODE_PRIVATE)
                        .getBoolean("limitsEnabled", false)) return;
                AppBudget currentBudget = AppBudget.parse(getSharedPreferences(
                        "goals", MODE_PRIVATE).getString(watched, "0,0"));
                long immediate = System.currentTimeMillis();
                // Window that the measured usage belongs to, taken from the budget as it was
                // before the read.
                long currentWindow = budget.windowStart(now,
                        History.midnight(now));
                // Home is pressed only if the window settings are unchanged, no new window began
                // during the read, and the current limit is spent. A raised limit or a window
                // rollover skips this round, and the next tick reads again.
                if (currentBudget.windowMinutes != budget.windowMinutes
                        || currentBudget.windowAnchor != budget.windowAnchor
                        || currentBudget.windowStart(immediate,
                        History.midnight(immediate)) != currentWindow
                        || !currentBudget.exhausted(used)) return;
                // Ignores presses within 1.2 s of the last one, so a tick and an event landing
                // together press Home only once.
                if (SystemClock.elapsedRealtime() - lastHome < 1_200) return;
                // Only a successful Home press records the time and tells the user.
                if (performGlobalAction(GLOBAL_ACTION_HOME)) {
                    lastHome = SystemClock.elapsedRealtime();
                    String label = watched;
                    // Falls back to the package name if the label lookup fails.
                    try {
                        label = getPackageManager().getApplicationLabel(
                                getPackageManager().getApplicationInfo(watched, 0)).toString();
                    } catch (Exception ignored) {}
                    String reset = currentBudget.repeats()
                            ? "Your allowance resets at the next window."
                            : "Your daily allowance resets at midnight.";
                    Toast.makeText(this, label + ": your "
                            + AppBudget.label(currentBudget.limitMinutes)
                            + " allowance is used. " + reset, Toast.LENGTH_LONG).show();
                    SharedPreferences sent = getSharedPreferences("sent",
                            MODE_PRIVATE);
                    String key = "enforced." + watched;
                    // The stored window start per package sends the notification once per window,
                    // while the toast appears on every return to Home.
                    if (sent.getLong(key, -1L) != currentWindow) {
                        Notices.send(this, key.hashCode(), label + " • time is up",
                                "Returned to Home. " + reset);
                        sent.edit().putLong(key, currentWindow).apply();
                    }
                }
                } finally { busy = false; }
            });
            } catch (RuntimeException exception) { busy = false; }
        });
    }

    @Override public void onInterrupt() {}
    @Override public void onDestroy() {
        alive = false;
        connected = false;
        // Drops the pending tick and callbacks; any callback that still runs sees alive false and
        // returns.
        handler.removeCallbacksAndMessages(null);
        // Interrupts the worker; a read that still finishes posts a callback that returns at once
        // because alive is false.
        worker.shutdownNow();
        super.onDestroy();
    }
}

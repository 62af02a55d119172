/*
 * Plays the device's part for the tests: the clock's time zone, usage access, usage events,
 * installed apps and the network summaries that Android's netstats service would give; and, as
 * the user, finds and taps what the screen shows.
 */
package com.valnodor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

final class Device {
    private Device() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Picks a time zone in which it is now about noon, so that tests don't cross midnight. */
    static long noon() {
        int offset = 12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(offset)));
        return System.currentTimeMillis();
    }

    /** Every text on screen, one a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        walk(activity.getWindow().getDecorView(), v -> {
            if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
            return false;
        });
        return out.toString();
    }

    /** The first view whose text or hint is text, or a spinner that offers it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity activity, String text) {
        View[] found = new View[1];
        walk(activity.getWindow().getDecorView(), v -> {
            boolean match = v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                    || text.equals(String.valueOf(((TextView) v).getHint())));
            if (v instanceof Spinner) for (int i = 0; i < ((Spinner) v).getCount(); i++)
                match |= text.equals(((Spinner) v).getItemAtPosition(i));
            if (match && found[0] == null) found[0] = v;
            return match;
        });
        if (found[0] == null) throw new AssertionError("Not on screen: " + text + "\n" + screen(activity));
        return (T) found[0];
    }

    static void tap(Activity activity, String text) {
        find(activity, text).performClick();
        idle();
    }

    /** Selects the spinner entry item. */
    static void pick(Activity activity, String item) {
        Spinner spinner = find(activity, item);
        for (int i = 0; i < spinner.getCount(); i++) if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until done holds, for work that other threads post. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            idle();
        }
    }

    private static boolean walk(View view, Predicate<View> stop) {
        if (stop.test(view)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (walk(((ViewGroup) view).getChildAt(i), stop)) return true;
        return false;
    }

    static void usageAccess(boolean allowed) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    static void event(String pkg, long time, int type) {
        shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent(pkg, time, type);
    }

    /** Installs a launchable app with the given label and uid. */
    static void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Publishes netstats with one bucket for uid: wifi bytes on Wi-Fi, mobile bytes on mobile. */
    static void traffic(int uid, long wifi, long mobile) {
        INetworkStatsSession session = proxy(INetworkStatsSession.class, (method, args) -> {
            if (!method.equals("getSummaryForAllUid")) return null;
            long bytes = ((NetworkTemplate) args[0]).getMatchRule() == NetworkTemplate.MATCH_WIFI ? wifi : mobile;
            return new NetworkStats(0L, 1).insertEntry("if", uid, 0, 0, bytes, 1L, 0L, 0L, 0L);
        });
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                proxy(INetworkStatsService.class, (method, args) -> method.startsWith("openSession") ? session : null));
    }

    interface Answer { Object answer(String method, Object[] args); }

    static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> answer.answer(method.getName(), args)));
    }
}

/*
 * Drives MainActivity under Robolectric through its five tabs, tapping views and reading the
 * rendered text to check what each page shows and which system screens or services a tap launches.
 * Each test builds a fresh activity with start(), after first setting through Device any fake
 * device state that the first render depends on. Results are then read from the activity shadow's
 * queues of started activities and services, or from the preferences the taps wrote.
 */
package com.valnodor.mobile;

import static com.valnodor.mobile.Device.find;
import static com.valnodor.mobile.Device.screen;
import static com.valnodor.mobile.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs the whole create, start and resume sequence, so the returned activity has laid
     * out its views and can be tapped at once; the other test classes reuse this helper.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Native graphics make the drawable really paint pixels into the bitmap, which the alpha check
     * below relies on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void startShowsFiveTabsEachWithItsIconAndPage() {
        MainActivity a = start();
        // Two equal transparent 24x24 bitmaps: one to draw into and an untouched copy to compare
        // against.
        Bitmap faded = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Bitmap blank = faded.copy(Bitmap.Config.ARGB_8888, false);
        TextView home = find(a, "Home");
        // Index 1 of getCompoundDrawables() is the top drawable; drawn at alpha 0 it must leave
        // the bitmap unchanged, so the icon honours setAlpha.
        home.getCompoundDrawables()[1].setAlpha(0);
        home.getCompoundDrawables()[1].draw(new Canvas(faded));
        assertTrue(faded.sameAs(blank));
        assertTrue(screen(a).contains("Screen time today: 0h 0m"));
        // Each pair is a tab label and text its page must show; Home comes last so the loop also
        // checks that returning to it renders its page again.
        String[][] pages = {{"Timers", "Save timer"}, {"Insights", "Screen time 0h 0m, 0 unlocks"},
                {"Settings", "Usage tracking"}, {"Protect", "Block adult sites"}, {"Home", "Not synced yet"}};
        for (String[] page : pages) {
            TextView tab = find(a, page[0]);
            assertTrue(tab.getCompoundDrawables()[1] instanceof UiIcon);
            tab.performClick();
            assertTrue(page[0], screen(a).contains(page[1]));
        }
    }

    /**
     * Without usage access, each switch must open its system settings screen and leave its stored
     * flag false; once access is granted the same tap stores the flag and starts TrackerService.
     */
    @Test public void settingsSwitchesAskForTheirPermissionsThenStartTracking() {
        Device.usageAccess(false);
        MainActivity a = start();
        SharedPreferences settings = a.getSharedPreferences("settings", 0);
        tap(a, "Settings");
        tap(a, "Usage tracking");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(settings.getBoolean("tracking", false));
        tap(a, "Close apps when their limit is spent");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(settings.getBoolean("limitsEnabled", false));
        // Drops the services queued so far, so the check below sees only what the second tap on
        // Usage tracking starts.
        shadowOf(a).clearStartedServices();

        Device.usageAccess(true);
        tap(a, "Usage tracking");
        assertTrue(settings.getBoolean("tracking", false));
        assertEquals(TrackerService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        tap(a, "Clock shows seconds");
        assertTrue(a.getSharedPreferences("clock", 0).getBoolean("seconds", false));
    }

    @Test public void insightsListsHistoryRowsBySearchAndSort() {
        long now = Device.noon();
        Device.usageAccess(true);
        Device.install("org.example.news", "News", 10077);
        Device.install("org.example.maps", "Maps", 10078);
        // 5 << 20 and 1 << 20 bytes are 5 MiB and 1 MiB, which the News row prints as 5.0 MB and
        // 1.0 MB.
        Device.traffic(10077, 5 << 20, 1 << 20);
        Device.event("org.example.news", now - 900_000, UsageEvents.Event.ACTIVITY_RESUMED);
        Device.event("org.example.news", now - 300_000, UsageEvents.Event.ACTIVITY_PAUSED);
        // News runs 15 to 5 minutes before noon, 10 minutes and 1 open; Maps runs 4 to 3 and then
        // 2 to 1.5 minutes before, 1.5 minutes in all, shown as 0h 1m with 2 opens.
        for (int i = 1; i <= 2; i++) {
            Device.event("org.example.maps", now - 240_000 / i, UsageEvents.Event.ACTIVITY_RESUMED);
            Device.event("org.example.maps", now - 180_000 / i, UsageEvents.Event.ACTIVITY_PAUSED);
        }
        // The rows are collected into History before the activity starts, so Insights can list
        // them on its first render.
        try (History h = new History(Device.app())) { h.collect(1); }
        MainActivity a = start();
        tap(a, "Insights");
        String byTime = screen(a);
        assertTrue(byTime, byTime.contains("News\n0h 10m, 1 opens, Wi-Fi 5.0 MB, mobile 1.0 MB"));
        assertTrue(byTime.indexOf("News") < byTime.indexOf("Maps"));
        // Sorting by opens puts Maps (2) ahead of News (1), the reverse of the order by time.
        Device.pick(a, "Opens");
        assertTrue(screen(a).indexOf("Maps") < screen(a).indexOf("News"));
        ((EditText) find(a, "Search apps")).setText("MAP");
        assertTrue(screen(a).contains("Maps\n0h 1m, 2 opens"));
        assertFalse(screen(a).contains("News"));
    }

    @Test public void settingsAsksToActivateUninstallProtection() {
        MainActivity a = start();
        tap(a, "Settings");
        tap(a, "Turn on uninstall protection");
        Intent request = shadowOf(a).getNextStartedActivity();
        ComponentName admin = new ComponentName(a, UninstallAdminReceiver.class);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Marks the receiver active in the shadow device policy manager; leaving Settings and
        // reopening it makes the page read the new state.
        shadowOf(a.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        tap(a, "Home");
        tap(a, "Settings");
        assertTrue(screen(a).contains("Uninstall protection is active"));
    }
}

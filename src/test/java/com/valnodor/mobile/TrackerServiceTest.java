/*
 * Runs TrackerService under Robolectric against fake usage events, traffic and installed apps,
 * then reads what its sample wrote: History rows and screen totals, the lastSync or syncError
 * setting, and the notifications it posts. start() creates the service as the system would and
 * blocks until the first sample has recorded one of those two outcomes, so each test asserts only
 * after that.
 */
package com.valnodor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents.Event;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    private static final long MIN = 60_000L;
    private final Application app = Device.app();
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);

    /** Starts the service as Android would and waits for its first sample. */
    private void start() throws InterruptedException {
        // Traffic is set for uid 10001, the uid the Reader app is installed with in the first
        // test.
        Device.traffic(10001, 5_000_000, 1_000_000);
        Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
        // The sample ends by writing one of these two keys, so waiting for either covers both
        // success and failure.
        Device.until(() -> settings.contains("lastSync") || settings.contains("syncError"));
    }

    @Test public void sampleFillsTheJournalFromUsageEvents() throws Exception {
        long now = Device.noon();
        Device.install("com.example.read", "Reader", 10001);
        // The screen is on from 180 to 30 minutes before noon, 150 minutes, and the keyguard is
        // hidden twice, giving 2 unlocks.
        Device.event("android", now - 180 * MIN, Event.SCREEN_INTERACTIVE);
        Device.event("android", now - 179 * MIN, Event.KEYGUARD_HIDDEN);
        // Reader is in front from 120 to 90 minutes before noon, 30 minutes and 1 open; the
        // uninstalled play package runs 20 minutes.
        Device.event("com.example.read", now - 120 * MIN, Event.ACTIVITY_RESUMED);
        Device.event("com.example.read", now - 90 * MIN, Event.ACTIVITY_PAUSED);
        Device.event("com.example.play", now - 60 * MIN, Event.ACTIVITY_RESUMED);
        Device.event("com.example.play", now - 40 * MIN, Event.ACTIVITY_PAUSED);
        Device.event("android", now - 30 * MIN, Event.SCREEN_NON_INTERACTIVE);
        Device.event("android", now - 10 * MIN, Event.KEYGUARD_HIDDEN);
        start();
        // The assert message is the stored syncError, so a failed sample shows its reason.
        assertTrue(settings.getString("syncError", ""), settings.getLong("lastSync", 0) >= now);
        String today = History.day(now);
        try (History h = new History(app)) {
            // Sorted by Time the 30-minute app comes first; its label comes from the installed app
            // and its byte counts from its uid's traffic.
            List<History.Row> rows = h.rows(today, today, "", "Time");
            assertEquals("com.example.read", rows.get(0).pkg);
            assertEquals(30 * MIN, rows.get(0).ms);
            assertEquals(1, rows.get(0).opens);
            assertEquals("Reader", rows.get(0).label);
            assertEquals(5_000_000, rows.get(0).wifi);
            assertEquals(1_000_000, rows.get(0).mobile);
            assertEquals("com.example.play", rows.get(1).pkg);
            assertEquals(20 * MIN, rows.get(1).ms);
            assertArrayEquals(new long[]{150 * MIN, 2}, h.screen(today, today));
        }
    }

    @Test public void withoutUsageAccessTheSampleStoresTheError() throws Exception {
        // Without usage access the sample stores the error text and never writes lastSync.
        Device.usageAccess(false);
        start();
        assertEquals("Allow Usage access in Settings first", settings.getString("syncError", null));
        assertFalse(settings.contains("lastSync"));
    }

    @Test public void remindersArePostedOncePerKeyAndOpenTheApp() throws Exception {
        long now = Device.noon();
        // Opened 30 minutes ago and never paused, so the read app is past its 10-minute daily
        // minimum by noon.
        Device.event("com.example.read", now - 30 * MIN, Event.ACTIVITY_RESUMED);
        // read gets a 10-minute minimum with no limit, and play a 20-minute limit with no minimum.
        app.getSharedPreferences("goals", 0).edit().putString("com.example.read", new AppBudget(10, 0).encode())
                .putString("com.example.play", new AppBudget(0, 20).encode()).commit();
        // A pending request on the porn lock, whose one-day delay has fully run by the time the
        // service starts.
        LockState porn = new LockState(app, "porn");
        porn.enable();
        porn.request();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        start();
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // A goal notice's id is the hash code of the day, the package and goal joined together,
        // and tapping the notice opens MainActivity.
        Notification goal = notices.getNotification((History.day(now) + "com.example.readgoal").hashCode());
        assertEquals("com.example.read • goal reached", goal.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(goal.contentIntent).getSavedIntent().getComponent().getClassName());
        // A notice that a delay is done is keyed by the lock name joined with its stored request
        // id.
        Notification ready = notices.getNotification(("porn" + app.getSharedPreferences("locks", 0).getLong("porn.requestId", 0)).hashCode());
        assertEquals("Unblock delay complete", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("App timers need attention", notices.getNotification(29).extras.getString(Notification.EXTRA_TITLE));

        // Clearing the notices and lastSync, then running the main looper a minute on, lets the
        // next sample finish; only notice 29 comes back, so the goal and unblock notices are not
        // posted a second time.
        app.getSystemService(NotificationManager.class).cancelAll();
        settings.edit().remove("lastSync").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Device.until(() -> settings.contains("lastSync"));
        assertEquals(1, notices.size());
        assertEquals("App timers need attention", notices.getNotification(29).extras.getString(Notification.EXTRA_TITLE));
    }
}

/*
 * Checks the app-limit accessibility service under Robolectric: it reports enforcing only after it
 * is enabled in Accessibility settings, sends an over-budget app to Home with a toast, posts one
 * notification for the app without repeating it on the next open, and leaves open both an
 * essential settings app and an app without a timer. Usage comes from fake usage events, and the
 * first test waits for work posted from other threads.
 */
package com.valnodor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents.Event;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLimitServiceTest {
    private final Application app = Device.app();

    /** Enables AppLimitService in Accessibility settings, as the user does. */
    private void enable() {
        // The info's resolve info names this package and service; it is set by reflection on
        // mResolveInfo, and the shadow manager then lists the info as enabled.
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        resolve.serviceInfo.name = AppLimitService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf(app.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    private static void open(AppLimitService service, String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    @Test public void aSpentAllowancePressesHomeWithAToastAndOneNoticePerWindow() throws Exception {
        long now = Device.noon();
        Device.install("com.example.play", "Player", 10002);
        // The app resumed five minutes before now with no later event, so by the check it has used
        // more than its limit.
        Device.event("com.example.play", now - 5 * 60_000L, Event.ACTIVITY_RESUMED);
        // AppBudget(0, 1): the toast below confirms that 1 is the limit in minutes.
        app.getSharedPreferences("goals", 0).edit().putString("com.example.play", new AppBudget(0, 1).encode()).commit();
        app.getSharedPreferences("settings", 0).edit().putBoolean("limitsEnabled", true).commit();
        assertFalse(AppLimitService.enforcing(app));
        enable();
        assertTrue(AppLimitService.enforcing(app));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); // the phone has been on for a while
        AppLimitService service = Robolectric.buildService(AppLimitService.class).create().get();
        // Called by reflection, as the system would on binding; it is what sets connected.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertTrue(AppLimitService.connected);
        open(service, "com.example.play");
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        Device.until(() -> actions.size() == 1);
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) actions.get(0));
        assertEquals("Player: your 1 minutes allowance is used. Your daily allowance resets at midnight.",
                ShadowToast.getTextOfLatestToast());
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // The notification id is the hash of "enforced." followed by the package.
        Notification notice = shadowOf(notices).getNotification("enforced.com.example.play".hashCode());
        assertEquals("Player • time is up", notice.extras.getString(Notification.EXTRA_TITLE));

        // Clearing the notices first shows that a second open, 2 seconds later, gives Home and a
        // second toast but no new notification.
        notices.cancelAll();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        open(service, "com.example.play");
        Device.until(() -> actions.size() == 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, shadowOf(notices).size());
    }

    @Test public void essentialAndUnlimitedAppsAreLeftOpen() throws Exception {
        app.getSharedPreferences("goals", 0).edit().putString("com.android.settings", new AppBudget(0, 1).encode()).commit();
        app.getSharedPreferences("settings", 0).edit().putBoolean("limitsEnabled", true).commit();
        // Settings has a spent 1 minute timer yet must stay open; the free app has no timer at
        // all.
        Device.event("com.android.settings", System.currentTimeMillis() - 5 * 60_000L, Event.ACTIVITY_RESUMED);
        Device.event("com.example.free", System.currentTimeMillis() - 5 * 60_000L, Event.ACTIVITY_RESUMED);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        AppLimitService service = Robolectric.buildService(AppLimitService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        open(service, "com.android.settings");
        open(service, "com.example.free");
        // Success means nothing happens, so there is no signal to wait for; a fixed pause and an
        // idle give posted work its chance before the check.
        Thread.sleep(200);
        Device.idle();
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }
}

/*
 * Checks the adult-site lock end to end: the Protect tab enabling it and starting GuardService
 * once VPN consent is granted, the unlock delay that must run out before it can be turned off, the
 * LockState countdown rules across reboots, and the boot broadcast restarting the tracker and the
 * guard. LockState objects are built directly on the shared Application to read what the UI
 * stored. The shadow system clock is advanced to let delays elapse.
 */
package com.valnodor.mobile;

import static com.valnodor.mobile.Device.find;
import static com.valnodor.mobile.Device.screen;
import static com.valnodor.mobile.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ProtectTest {
    private final Application app = Device.app();

    @Test public void protectTabEnablesTheLockAndStartsTheGuardOnConsent() {
        // A non-null prepare result means the VPN still needs the user's consent, so the guard may
        // not start until that intent comes back.
        Intent consent = new Intent("android.net.vpn.consent");
        ShadowVpnService.setPrepareResult(consent);
        MainActivity a = MainActivityTest.start();
        tap(a, "Protect");
        tap(a, "Block adult sites");
        // This tap switches on only the porn category; escort stays off.
        assertTrue(new LockState(app, "porn").enabled());
        assertFalse(new LockState(app, "escort").enabled());
        assertEquals(consent, shadowOf(a).getNextStartedActivityForResult().intent);
        assertNull(shadowOf(a).getNextStartedService());
        // Feeding RESULT_OK back to the consent request is what starts GuardService.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(GuardService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test public void turningProtectionOffWaitsForTheDelayThenStopsTheGuard() {
        MainActivity a = MainActivityTest.start();
        tap(a, "Protect");
        tap(a, "Block adult sites");
        ((EditText) find(a, "Unlock delay (days)")).setText("2");
        tap(a, "Save delay");
        ((EditText) find(a, "More blocked domains, separated by spaces")).setText(" blocked.test other.test ");
        tap(a, "Save domains");
        assertEquals("blocked.test other.test", app.getSharedPreferences("settings", 0).getString("domains", null));
        // A second tap on an enabled lock only requests an unlock: the lock stays on and pending
        // with the 2-day delay, and no Disable button appears until the delay runs out.
        tap(a, "Block adult sites");
        LockState porn = new LockState(app, "porn");
        assertTrue(porn.enabled() && porn.pending());
        assertEquals(2, porn.days());
        assertTrue(screen(a).contains("Unlock in 2d 00:00:00"));
        assertFalse(screen(a).contains("Disable"));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // Tapping Protect again renders the page with the advanced clock; only the hours and
        // minutes of the countdown are checked.
        tap(a, "Protect");
        assertTrue(screen(a).contains("Unlock in 0d 23:59:"));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        tap(a, "Protect");
        // After both days Disable is offered; it turns the lock off and stops GuardService.
        tap(a, "Disable");
        assertFalse(porn.enabled());
        assertEquals(GuardService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void lockCountdownRunsWithinOneBootAndCancelKeepsTheLock() {
        LockState lock = new LockState(app, "escort");
        // A request on a lock that is not enabled is ignored.
        lock.request();
        assertFalse(lock.pending());
        lock.enable();
        // Delays are capped at 30 days.
        lock.setDays(45);
        assertEquals(30, lock.days());
        lock.setDays(1);
        lock.request();
        // While a request is pending the delay cannot change, so it stays at 1 day.
        lock.setDays(5);
        assertEquals(1, lock.days());
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // One hour of the one-day delay has run, leaving 23 hours.
        assertEquals(23 * 3_600_000L, lock.remaining());
        // A different boot count marks a reboot: the five hours that follow do not count, so 23
        // hours still remain.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        assertEquals(23 * 3_600_000L, lock.remaining());
        // disable() refuses while time remains, and cancel() drops the request but keeps the lock
        // on.
        assertFalse(lock.disable());
        lock.cancel();
        assertTrue(lock.enabled() && !lock.pending());
    }

    @Test public void bootRestartsTrackerAndGuardOrPostsANotice() {
        app.getSharedPreferences("settings", 0).edit().putBoolean("tracking", true).commit();
        new LockState(app, "porn").enable();
        // A null prepare result means consent is already held, so boot may start the guard
        // directly.
        ShadowVpnService.setPrepareResult(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        // The tracker comes first because tracking is on, then the guard because the porn lock is
        // enabled.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With consent needed again, boot starts only the tracker and posts notification 13 in
        // place of the guard.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.consent"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Protection needs attention", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(13).extras.getString("android.title"));
    }
}

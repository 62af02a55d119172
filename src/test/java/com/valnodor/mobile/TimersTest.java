/*
 * Tests app timers through the Timers tab and through TimerLocks directly: saving a budget per
 * package into the goals preferences, holding any loosening change behind a lock delay, the
 * one-time reset offered after an update, and removing or pausing timers only once the delay of
 * every lock involved has run. Each UI step starts a fresh MainActivity, and the shadow system
 * clock is advanced to let delays pass.
 */
package com.valnodor.mobile;

import static com.valnodor.mobile.Device.find;
import static com.valnodor.mobile.Device.pick;
import static com.valnodor.mobile.Device.screen;
import static com.valnodor.mobile.Device.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private final Context app = Device.app();
    private final SharedPreferences goals = app.getSharedPreferences("goals", 0);

    /**
     * Opens the Timers tab with the News app and the given preset chosen; each call starts a new
     * activity, so the page reflects what is stored.
     */
    private MainActivity timersTab(String preset) {
        MainActivity a = MainActivityTest.start();
        tap(a, "Timers");
        pick(a, "News");
        pick(a, preset);
        return a;
    }

    @Test public void timersTabSavesATimerAndHoldsALooserOneBehindTheLock() {
        Device.install("org.example.news", "News", 10077);
        MainActivity a = timersTab("30 minutes");
        EditText limit = find(a, "Limit (minutes)");
        // A preset fills the limit and disables the field; Custom enables it for editing.
        assertEquals("30", limit.getText().toString());
        assertFalse(limit.isEnabled());
        pick(a, "Custom");
        assertTrue(limit.isEnabled());
        limit.setText("");
        // An empty field is refused before any budget is built.
        tap(a, "Save timer");
        assertTrue(screen(a).contains("Enter whole minutes in each field"));
        limit.setText("30");
        ((EditText) find(a, "Daily minimum (minutes)")).setText("45");
        tap(a, "Save timer");
        assertTrue(screen(a).contains("Invalid daily budget"));
        ((EditText) find(a, "Daily minimum (minutes)")).setText("0");
        tap(a, "Save timer");
        // The budget is stored under the package name as minimum,limit.
        assertEquals("0,30", goals.getString("org.example.news", null));
        assertTrue(screen(a).contains("News: 30 minutes, 0h 30m left today"));

        a = timersTab("1 hour");
        // Raising the limit to an hour loosens the timer, so the save is held: the stored budget
        // stays 0,30 and the countdown shows the one-day delay.
        tap(a, "Save timer");
        assertEquals("0,30", goals.getString("org.example.news", null));
        assertTrue(screen(a).contains("This change loosens a timer, so it waits for the lock delay: unlock in 1d 00:00:00"));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // Once the day has passed, the same save goes through and the lock is no longer pending.
        a = timersTab("1 hour");
        tap(a, "Save timer");
        assertEquals("0,60", goals.getString("org.example.news", null));
        assertFalse(TimerLocks.lock(app, "org.example.news").pending());
    }

    @Test public void timersTabOffersTheUpdateResetOnce() {
        goals.edit().putString("org.example.news", "0,30").commit();
        TimerLocks.lock(app, "org.example.news").request();
        MainActivity a = MainActivityTest.start();
        tap(a, "Timers");
        // The reset removes every goal and every lock entry; afterwards prepareUpdateReset returns
        // false and the button is gone, even with a goal stored again.
        tap(a, "Reset app timers after the update");
        assertFalse(goals.contains("org.example.news"));
        assertTrue(app.getSharedPreferences("locks", 0).getAll().isEmpty());
        goals.edit().putString("org.example.news", "0,30").commit();
        assertFalse(TimerLocks.prepareUpdateReset(app));
        assertFalse(screen(a).contains("Reset app timers"));
    }

    @Test public void removeAndPauseWaitUntilEveryLockIsReady() {
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        settings.edit().putBoolean("limitsEnabled", true).commit();
        // Saving sets each lock's delay: 1 minute for a and 2 minutes for b.
        assertTrue(TimerLocks.save(app, "a", new AppBudget(0, 30), 60_000L));
        assertTrue(TimerLocks.save(app, "b", new AppBudget(0, 30), 120_000L));
        // Removing needs a request whose delay has already run.
        assertFalse(TimerLocks.remove(app, "a"));
        TimerLocks.lock(app, "a").request();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Pausing needs every limited app ready; b has not been requested, so limits stay on.
        assertFalse(TimerLocks.pause(app));
        assertTrue(settings.getBoolean("limitsEnabled", false));
        TimerLocks.lock(app, "b").request();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // With both ready, pause turns limits off, and a is no longer ready, so removing it needs
        // a fresh request and another minute.
        assertTrue(TimerLocks.pause(app));
        assertFalse(settings.getBoolean("limitsEnabled", true));
        assertFalse(TimerLocks.ready(app, "a"));
        TimerLocks.lock(app, "a").request();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(TimerLocks.remove(app, "a"));
        assertEquals(TimerLocks.limited(app), java.util.List.of("b"));
    }

    @Test public void tighteningKeepsTheLongerDelayAndAWindowChangeIsHeld() {
        // Tightening from 60 to 30 minutes saves at once but keeps the longer one-day delay.
        assertTrue(TimerLocks.save(app, "a", new AppBudget(0, 60), 86_400_000L));
        assertTrue(TimerLocks.save(app, "a", new AppBudget(0, 30), 3_600_000L));
        assertEquals(86_400_000L, TimerLocks.lock(app, "a").delayMs());
        // Adding a 120-minute window is held even though the limit is unchanged, and the next save
        // is refused too, so goals still hold 0,30.
        assertFalse(TimerLocks.save(app, "a", new AppBudget(0, 30, 120, 0L), 86_400_000L));
        assertFalse(TimerLocks.save(app, "a", new AppBudget(0, 30), 3_600_000L));
        assertEquals("0,30", goals.getString("a", null));
    }
}

/*
 * Runs the analog clock dream service under Robolectric with a fake system dream manager, opens
 * the DreamActivity the service asks for and checks the clock view it shows: screen-saver mode, a
 * non-interactive fullscreen dream, a content description, and a redraw within one second when the
 * seconds flag is on.
 */
package com.valnodor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClockDreamTest {
    @Test public void theDreamShowsTheSaverClockTickingEachSecond() throws Exception {
        Device.app().getSharedPreferences("clock", 0).edit().putBoolean("seconds", true).commit();
        // The system's dream manager: it opens the DreamActivity that the service asks for.
        Intent[] window = new Intent[1];
        // Stands in for the "dreams" binder service; only startDreamActivity is handled, keeping
        // its Intent, and every call returns null.
        ShadowServiceManager.addBinderService("dreams", IDreamManager.class, Device.proxy(IDreamManager.class, (method, args) -> {
            if (method.equals("startDreamActivity")) window[0] = (Intent) args[0];
            return null;
        }));
        ServiceController<AnalogClockDreamService> dream = Robolectric.buildService(AnalogClockDreamService.class).create();
        // Attaching the dream makes it request its activity; the idle lets that call reach the
        // fake manager before window[0] is read.
        IDreamService.Stub.asInterface(dream.get().onBind(new Intent())).attach(new Binder(), false, false,
                new IRemoteCallback.Stub() { @Override public void sendResult(Bundle data) {} });
        Device.idle();
        Robolectric.buildActivity(DreamActivity.class, window[0]).setup();
        Device.idle();

        AnalogClockView clock = (AnalogClockView) ((ViewGroup) dream.get().getWindow()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(ReflectionHelpers.<Boolean>getField(clock, "saver"));
        assertFalse(dream.get().isInteractive());
        assertTrue(dream.get().isFullscreen());
        assertTrue(String.valueOf(clock.getContentDescription()).startsWith("Analog clock. "));
        // Clearing the flag first means any invalidation seen after one second of main-looper time
        // comes from the clock's own tick.
        shadowOf(clock).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(clock).wasInvalidated());
    }
}

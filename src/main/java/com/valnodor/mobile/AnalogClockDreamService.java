/*
 * Runs an AnalogClockView with drift turned on as a dimmed, fullscreen, non-interactive dream. The
 * view is built when the dream attaches to its window, its tick is restarted when dreaming starts,
 * and the reference is cleared on detach.
 */
package com.valnodor.mobile;

import android.service.dreams.DreamService;

/** Dream clock that keeps burn-in movement slow and unobtrusive. */
public final class AnalogClockDreamService extends DreamService {
    private AnalogClockView clock;

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false); setFullscreen(true); setScreenBright(false);
        clock = new AnalogClockView(this, true); setContentView(clock);
    }

    @Override public void onDreamingStarted() { super.onDreamingStarted(); if (clock != null) clock.refresh(); }
    @Override public void onDetachedFromWindow() { clock = null; super.onDetachedFromWindow(); }
}

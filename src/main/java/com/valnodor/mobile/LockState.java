/*
 * Keeps, per key in the "locks" preferences file, whether a lock is enabled, its delay and any
 * pending countdown. request starts a countdown at the full delay. remaining() advances it through
 * TimePolicy.remaining using elapsed realtime and the boot count, saving progress on each call.
 * disable succeeds only once the countdown has reached zero.
 */
package com.valnodor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Locale;

/** Persists a countdown, measured in elapsed realtime rather than wall-clock time, for unlock delays. */
public final class LockState {
    /**
     * key prefixes every preference name, so several locks can share one file. Keys starting with
     * "timer." get the timer bounds.
     */
    private final Context context; private final SharedPreferences prefs; private final String key;
    public LockState(Context context,String key){ this.context=context; this.key=key; prefs=context.getSharedPreferences("locks",Context.MODE_PRIVATE); }
    public boolean enabled(){ return prefs.getBoolean(key+".enabled",false); }
    public void enable(){ prefs.edit().putBoolean(key+".enabled",true).remove(key+".remaining").commit(); }
    private long clampDelay(long delay){ return key.startsWith("timer.") ? TimePolicy.timerDelay(delay) : TimePolicy.delay(delay); }
    /**
     * When no delayMs is stored, the stored day count (default 1) is converted to ms, then
     * clamped.
     */
    public long delayMs(){ return clampDelay(prefs.getLong(key+".delayMs",TimePolicy.days(prefs.getInt(key+".days",1))*DAY)); }
    /**
     * The delay is frozen while a countdown is pending.
     */
    public void setDelayMs(long value){ if(!pending()) prefs.edit().putLong(key+".delayMs",clampDelay(value)).commit(); }
    public static final long DAY = 86_400_000L;
    /**
     * Truncates toward zero, so a 36-hour delay gives 1.
     */
    public int days(){ return (int)(delayMs()/DAY); }
    public void setDays(int value){ setDelayMs(TimePolicy.days(value)*DAY); }
    public boolean pending(){ return prefs.contains(key+".remaining"); }
    private int boot(){ return Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,0); }

    /**
     * Returns -1 when no countdown is pending. Each call stores the new remaining time, tick and
     * boot as the next baseline. Example: stored 3,600,000 with tick 1,000,000 and now 1,600,000
     * in the same boot gives 3,000,000.
     */
    public synchronized long remaining(){
        if(!pending()) return -1L;
        long now=SystemClock.elapsedRealtime(); long tick=prefs.getLong(key+".tick",now);
        long current=TimePolicy.remaining(prefs.getLong(key+".remaining",delayMs()),tick,now,prefs.getInt(key+".boot",-1),boot());
        prefs.edit().putLong(key+".remaining",current).putLong(key+".tick",now).putInt(key+".boot",boot()).commit(); return current;
    }
    /**
     * Does nothing if the lock is disabled or a countdown is already running.
     */
    public void request(){ if(!enabled() || pending()) return; prefs.edit().putLong(key+".requestId",System.currentTimeMillis()).putLong(key+".remaining",delayMs()).putLong(key+".tick",SystemClock.elapsedRealtime()).putInt(key+".boot",boot()).commit(); }
    /**
     * Removes only the countdown. The lock stays enabled.
     */
    public void cancel(){ prefs.edit().remove(key+".remaining").commit(); }
    public boolean disable(){ if(!pending() || remaining()!=0) return false; prefs.edit().putBoolean(key+".enabled",false).remove(key+".remaining").commit(); return true; }
    /**
     * Example: 90,061,000 ms gives "1d 01:01:01". A negative input shows as zero.
     */
    public static String duration(long ms){ long s=Math.max(0,ms/1000L); return (s/86_400)+"d "+String.format(Locale.US,"%02d:%02d:%02d",(s/3600)%24,(s/60)%60,s%60); }
}

/*
 * Draws an analog clock face, its hands, a date line and a spaced brand line on a dark background.
 * A self-rescheduling Runnable on a Handler calls invalidate() while the view is attached. Each
 * tick lines its next post up with the next whole second or minute, depending on the "seconds"
 * flag in the "clock" preferences. The tick also rewrites the content description once per minute.
 * onDraw reads the time itself, so every redraw shows the current time. In saver mode the face
 * centre steps around a 7×7 grid, moving once each minute.
 */
package com.valnodor.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Analog clock face with a date line, optionally drifting to avoid burn-in. */
public final class AnalogClockView extends View {
    private final boolean saver;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * new Handler() with no Looper binds to the looper of the constructing thread, so the view
     * must be created on the main thread for ticks to run there.
     */
    private final Handler handler = new Handler();
    private boolean attached;
    /**
     * Epoch minute (ms / 60000) last written to the content description; -1 makes the first tick
     * always set it.
     */
    private long announcedMinute = -1L;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Ends the chain once detached instead of reposting.
            if (!attached) return;
            long now = System.currentTimeMillis();
            invalidate();
            long minute = now / 60000L;
            if (minute != announcedMinute) {
                announcedMinute = minute;
                setContentDescription("Analog clock. " + new SimpleDateFormat("HH:mm, EEEE d MMMM",
                        Locale.getDefault()).format(new Date(now)));
            }
            long period = seconds() ? 1000L : 60_000L;
            // Delay to the next period boundary: with minute ticks and now % 60000 = 42500, the
            // next run is 17500 ms away, just after the minute turns.
            handler.postDelayed(this, period - (now % period));
        }
    };

    public AnalogClockView(Context context, boolean saver) {
        super(context); this.saver = saver; setBackgroundColor(0xFF080E0B);
        setFocusable(true);
    }
    /**
     * Read from preferences on every call, so changing the setting takes effect at the next tick
     * or draw without recreating the view.
     */
    private boolean seconds() {
        return getContext().getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("seconds", false);
    }

    /**
     * Posts the first tick at once so the face and description are current as soon as the view is
     * shown.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached=true; handler.post(tick); }
    @Override protected void onDetachedFromWindow() { attached=false; handler.removeCallbacks(tick); super.onDetachedFromWindow(); }
    /**
     * Removes any queued tick before reposting so two chains never run at once; when detached,
     * this only redraws.
     */
    public void refresh() { handler.removeCallbacks(tick); if (attached) handler.post(tick); invalidate(); }

    private void stroke(int color, float width) {
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
    private void hand(Canvas c, float cx, float cy, float r, float degrees, float length,
                      float stroke, int color) {
        // Subtracting 90° makes 0° point at 12 o'clock, since canvas angles start at 3 o'clock and
        // turn clockwise with y downward. Each hand starts 10% of the radius behind the centre as
        // a short tail.
        double rad = Math.toRadians(degrees - 90f); stroke(color, stroke);
        c.drawLine(cx - (float)Math.cos(rad)*r*0.10f, cy - (float)Math.sin(rad)*r*0.10f,
                cx + (float)Math.cos(rad)*r*length, cy + (float)Math.sin(rad)*r*length, paint);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(now);
        float w=getWidth(), h=getHeight();
        // Radius is the smaller of 35% of the width and 30% of the height: a 1080×1920 view gets r
        // = min(378, 576) = 378.
        float r=Math.min(w*.35f,h*.30f);
        float cx=w/2f, cy=h*.45f;
        if (saver) {
            // Shift the face slightly each minute to spread wear on the screen.
            long minute = now/60000L; cx += ((minute % 7) - 3) * r * .012f;
            // Both offsets run from -3 to +3 steps of 1.2% of r. x cycles every 7 minutes and y
            // every 49: epoch minute 10 gives x 10%7-3 = 0 and y (10/7)%7-3 = -2.
            cy += (((minute / 7) % 7) - 3) * r * .012f;
        }

        // Ring stroke never goes below 1 px on small faces.
        stroke(0xFF23382C, Math.max(1, r*.005f)); c.drawCircle(cx,cy,r*1.06f,paint);
        for (int i=0;i<60;i++) {
            // The 60 ticks sit 6° apart; every fifth is an hour mark, drawn from 89% of r instead
            // of 95% and thicker.
            double rad=Math.toRadians(i*6-90); boolean major=i%5==0;
            float inset=major?.89f:.95f;
            stroke(major?0xFFB8C7B1:0xFF354A3C, r*(major?.012f:.005f));
            c.drawLine(cx+(float)Math.cos(rad)*r*inset, cy+(float)Math.sin(rad)*r*inset,
                    cx+(float)Math.cos(rad)*r, cy+(float)Math.sin(rad)*r, paint);
        }
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(r*.15f);
        paint.setColor(0xFF81927B); paint.setStyle(Paint.Style.FILL);
        for (int i : new int[]{12,3,6,9}) {
            double rad=Math.toRadians(i*30-90);
            // drawText puts the baseline at y, so adding 35% of the text size roughly centres the
            // digits on their point.
            c.drawText(""+i, cx+(float)Math.cos(rad)*r*.72f,
                    cy+(float)Math.sin(rad)*r*.72f + paint.getTextSize()*.35f, paint);
        }

        // With seconds shown the minute hand sweeps smoothly; otherwise it jumps once per minute.
        float minute=cal.get(Calendar.MINUTE)+(seconds()?cal.get(Calendar.SECOND)/60f:0f);
        // Hour angle is 30° per hour plus 0.5° per minute: at 3:30 it is 3·30 + 30·0.5 = 105°.
        float hour=cal.get(Calendar.HOUR)%12*30+minute*.5f;
        hand(c,cx,cy,r,hour,.50f,r*.032f,0xFFE2EAD6);
        hand(c,cx,cy,r,minute*6,.78f,r*.020f,0xFFD3E5BC);
        if (seconds()) hand(c,cx,cy,r,cal.get(Calendar.SECOND)*6,.84f,r*.007f,0xFF8FB57D);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFD3E5BC); c.drawCircle(cx,cy,r*.035f,paint);
        // A background-coloured dot over the filled hub turns it into a ring.
        paint.setColor(0xFF080E0B); c.drawCircle(cx,cy,r*.012f,paint);

        // The date line is placed relative to the possibly shifted centre, so it drifts along with
        // the face.
        float y=cy+r*1.40f; paint.setColor(0xFF9AA992); paint.setTextSize(r*.10f);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        c.drawText(new SimpleDateFormat("EEEE · d MMMM", Locale.getDefault()).format(new Date(now)), cx,y,paint);
        paint.setTextSize(r*.068f); paint.setColor(0xFF536B57);
        c.drawText("B A D I L I K A", cx, y+r*.22f, paint);
    }
}

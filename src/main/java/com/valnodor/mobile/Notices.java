/*
 * Builds notifications that open MainActivity. Ongoing notifications use the low-importance
 * "status" channel, and all others use "reminders". send posts a non-ongoing notification and
 * ignores a SecurityException.
 */
package com.valnodor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class Notices {
    public static Notification make(Context c, String title, String text, boolean ongoing) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        String id = ongoing ? "status" : "reminders";
        // Both channels are created on every call before building, so the chosen channel id
        // exists.
        if(Build.VERSION.SDK_INT >= 26) { m.createNotificationChannel(new NotificationChannel("status", "Tracking & protection", NotificationManager.IMPORTANCE_LOW)); m.createNotificationChannel(new NotificationChannel("reminders", "Daily app reminders", NotificationManager.IMPORTANCE_DEFAULT)); }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, id) : new Notification.Builder(c);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent for MainActivity.
        return b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
    }
    /**
     * n is the notification id. Posting again with the same id replaces the earlier notification.
     */
    public static void send(Context c, int n, String title, String text) {
        try { c.getSystemService(NotificationManager.class).notify(n, make(c, title, text, false)); } catch(SecurityException ignored) { }
    }
}

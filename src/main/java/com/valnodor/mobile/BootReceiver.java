/*
 * Restarts background work when a broadcast arrives. It starts the usage tracker when the tracking
 * setting is on, and the VPN guard when the porn or escort lock is enabled; it posts a notice
 * instead when the guard cannot start.
 */
package com.valnodor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs =
                context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (prefs.getBoolean("tracking", false)) {
            try {
                ServiceStarter.foreground(context, TrackerService.class);
            } catch (RuntimeException ignored) {}
        }

        if (new LockState(context, "porn").enabled() ||
                new LockState(context, "escort").enabled()) {
            // VpnService.prepare returns null only when VPN consent is already granted; otherwise
            // the user must act, so only a notice is posted.
            if (VpnService.prepare(context) == null) {
                try {
                    ServiceStarter.foreground(context, GuardService.class);
                } catch (RuntimeException e) {
                    Notices.send(context, 13, "Protection needs attention",
                            "Open Valnodor to reconnect protection.");
                }
            } else {
                Notices.send(context, 13, "Protection needs attention",
                        "VPN permission is missing. Open Valnodor to reconnect.");
            }
        }
    }
}

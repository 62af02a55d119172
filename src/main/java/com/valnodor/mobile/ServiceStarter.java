/*
 * Starts a service as a foreground service: startForegroundService from Android 8 on, startService
 * before. A RuntimeException from Android, such as a refused background start, reaches the caller.
 */
package com.valnodor.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class ServiceStarter {
    private ServiceStarter() {}

    static void foreground(Context context, Class<?> service) {
        Intent intent = new Intent(context, service);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }
}

/*
 * Device-admin receiver that adds no callbacks of its own.
 */
package com.valnodor.mobile;

import android.app.admin.DeviceAdminReceiver;

public final class UninstallAdminReceiver extends DeviceAdminReceiver {
}

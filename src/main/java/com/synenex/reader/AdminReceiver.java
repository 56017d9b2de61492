/*
 * Empty DeviceAdminReceiver subclass that relies entirely on the platform's default callbacks.
 */
package com.synenex.reader;

import android.app.admin.DeviceAdminReceiver;

public final class AdminReceiver extends DeviceAdminReceiver {
}

/*
 * Starts the status overlay foreground service, but only when the "enabled" flag in
 * "overlay_prefs" is set and the system currently lets the app draw over other apps.
 */
package com.synenex.reader;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class OverlayLauncher {
    public static boolean isOverlayEnabled(Context context) {
        return context.getSharedPreferences("overlay_prefs", 0).getBoolean("enabled", false);
    }

    public static void startOverlayService(Context context) {
        // Both conditions are checked on every call; any throwable from starting the service is
        // caught and handed to ResultKt.createFailure, so callers never see it.
        if (isOverlayEnabled(context) && Settings.canDrawOverlays(context)) {
            try {
                context.startForegroundService(new Intent(context, StatusOverlayService.class));
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
        }
    }
}

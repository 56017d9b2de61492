/*
 * Foreground service that keeps the local-jobs status notification (id 42, built by
 * LocalJobsNotifier) on screen and runs MonitorTask on its handler, which repeats the
 * accessibility check every minute while the service lives.
 */
package com.synenex.reader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class MonitorService extends Service {
    public static final LocalJobsNotifier Companion = new LocalJobsNotifier();

    /** MonitorTask reposts itself here. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    private final MonitorTask task = new MonitorTask(this);
    /** The task is posted once, although onStartCommand runs again for every start. */
    private boolean started = false;

    /** Starts the service in the foreground from a screen of the app. */
    public static void start(BaseScreenActivity activity) {
        LocalJobsNotifier.startMonitorService(activity);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(42, LocalJobsNotifier.buildNotification(this));
        if (!started) {
            started = true;
            handler.post(task);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

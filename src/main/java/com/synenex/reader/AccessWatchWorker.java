/*
 * Background worker that asks ReaderAlerts to check the accessibility state, using the application
 * context and a fixed reason label, then reports success.
 */
package com.synenex.reader;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class AccessWatchWorker extends Worker {
    public AccessWatchWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override // androidx.work.Worker
    public final ListenableWorker.Result doWork() {
        ReaderAlerts readerAlerts = ReaderAlerts.accessWatch;
        Context appContext = getApplicationContext();
        readerAlerts.checkAccessibilityState(appContext, "\u5468\u671f\u68c0\u6d4b");
        // Returned whenever the check returns normally, so WorkManager never schedules a retry for
        // this worker.
        return new ListenableWorker.Result.Success();
    }
}

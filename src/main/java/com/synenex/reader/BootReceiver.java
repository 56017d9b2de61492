/*
 * Restores scheduling and restriction state when this receiver fires. It re-registers the daily
 * alarm and all jobs and reapplies the lock task if the restriction flag is stored. It then
 * re-evaluates accessibility, starts the overlay service, checks the accessibility state and logs
 * the recovery.
 */
package com.synenex.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tasks.LockTaskHelper;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Scheduling comes first, so a failure in a later step still leaves the alarms and jobs
        // registered.
        AppUtils.scheduleDailyAt18(context);
        AppUtils.scheduleAllJobs(context);
        if (new TaskStateStore(context).isRestrictionActive()) {
            new LockTaskHelper(context, 2).execute();
        }
        AccessibilityStatus.runEvaluation();
        OverlayLauncher.startOverlayService(context);
        ReaderAlerts.accessWatch.checkAccessibilityState(context, "\u5f00\u673a\u6216\u5347\u7ea7");
        RunLogger.INSTANCE.logInfo(context, "\u5f00\u673a\u6216\u5347\u7ea7\u540e\u5df2\u6062\u590d\u4efb\u52a1\u72b6\u6001");
    }
}

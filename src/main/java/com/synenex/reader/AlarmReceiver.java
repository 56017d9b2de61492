/*
 * Alarm handler that logs the trigger, applies the lock task when the stored restriction flag is
 * set, re-runs the accessibility evaluation and then schedules the next daily alarm.
 */
package com.synenex.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tasks.LockTaskHelper;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RunLogger.INSTANCE.logInfo(context, "18\u70b9\u9650\u5236\u68c0\u67e5\u5df2\u89e6\u53d1");
        if (new TaskStateStore(context).isRestrictionActive()) {
            new LockTaskHelper(context, 2).execute();
        }
        AccessibilityStatus.runEvaluation();
        // Runs last, after the restriction and evaluation steps.
        AppUtils.scheduleDailyAt18(context);
    }
}

/*
 * On any broadcast it receives, reschedules the daily 18:00 work and all jobs, then re-runs the
 * reading-task evaluation and writes a log entry saying the tasks were checked again.
 */
package com.synenex.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class TimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        AppUtils.scheduleDailyAt18(context);
        AppUtils.scheduleAllJobs(context);

        AccessibilityStatus.runEvaluation();
        RunLogger.INSTANCE.logInfo(context, "系统时间或时区变化后已重新核对任务");
    }
}

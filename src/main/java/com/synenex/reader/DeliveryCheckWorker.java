/*
 * Checks whether a task dated today exists and reports the result. If it does, the worker writes a
 * tagged info log; if not, it writes a warning log and posts a notification that opens
 * MainActivity. It never changes task state and always returns success.
 */
package com.synenex.reader;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class DeliveryCheckWorker extends Worker {
    public DeliveryCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override // androidx.work.Worker
    public final ListenableWorker.Result doWork() {
        Context applicationContext = getApplicationContext();
        TaskStateStore taskStateStore = new TaskStateStore(applicationContext);
        ReaderAlerts readerAlerts = ReaderAlerts.dailyTasks;
        // Only the date is checked here; completion is not consulted, so an unfinished task dated
        // today still counts as delivered.
        boolean hasToday = taskStateStore.isTaskDateToday();
        Map<String, Object> emptyMap = MapsKt.emptyMap();
        if (hasToday) {
            RunLogger.INSTANCE.logInfoTagged(applicationContext, "\u8c03\u5ea6", "08:00\u68c0\u67e5\uff1a\u4eca\u65e5\u5185\u5bb9\u5df2\u751f\u6210", emptyMap);
        } else {
            RunLogger.INSTANCE.logWarn(applicationContext, "\u8c03\u5ea6",
                    "08:00\u68c0\u67e5\uff1a\u4eca\u65e5\u5185\u5bb9\u5c1a\u672a\u751f\u6210\uff0c\u4e0d\u4f1a\u542f\u7528\u5f02\u5e38\u9650\u5236",
                    emptyMap);
            // Uses the same dailyTasks ReaderAlerts instance as the remind branch of
            // DailyPipelineReceiver; the body is two strings joined into one message.
            ReaderAlerts.postNotification(readerAlerts, applicationContext, 52, "\u77e5\u8861\u4eca\u65e5\u5185\u5bb9\u5c1a\u672a\u751f\u6210",
                    "08:00\u68c0\u67e5\u65f6\u4eca\u65e5\u5185\u5bb9\u5c1a\u672a\u751f\u6210\uff08\u5b9a\u65f6\u751f\u6210\u53ef\u80fd\u672a\u6267\u884c\u6216\u5931\u8d25\uff0c\u8be6\u89c1\u8fd0\u884c\u65e5\u5fd7\uff09"
                    .concat("\u3002\u4e0d\u4f1a\u56e0\u6b64\u8bef\u542f\u752818\u70b9\u9650\u5236\uff1b\u70b9\u51fb\u6253\u5f00\u77e5\u8861\uff0c\u53ef\u624b\u52a8\u751f\u6210\u6216\u67e5\u770b\u5386\u53f2\u6458\u8981\u3002"),
                    MainActivity.class);
        }
        // Success in both branches, so a missing task never makes WorkManager retry the check.
        return new ListenableWorker.Result.Success();
    }
}

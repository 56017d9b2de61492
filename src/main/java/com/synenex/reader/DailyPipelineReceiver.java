/*
 * Handles three broadcast actions for the daily pipeline and then always reschedules all jobs. The
 * generate action resets the generation record in local_jobs and enqueues a unique
 * GenerationWorker that needs a network connection. The check action enqueues a
 * DeliveryCheckWorker. The remind action posts a notification when today's task is not complete,
 * and unknown or null actions only reschedule.
 */
package com.synenex.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class DailyPipelineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action skips dispatch but still reaches scheduleAllJobs below.
        if (action != null) {
            // The hash comparison only narrows the choice; equals then confirms the exact action
            // string, so a colliding hash cannot run the wrong branch.
            int hashCode = action.hashCode();
            if (hashCode != -1251104423) {
                if (hashCode != 1469891124) {
                    if (hashCode == -1686497079 && action.equals("com.synenex.reader.generate")) {
                        // Marks generation as submitted, stamps the start time, resets finished to
                        // 0 and error to an empty string, so a previous run's outcome is not shown
                        // for this new request.
                        context.getApplicationContext().getSharedPreferences("local_jobs", 0).edit().putString("generation".concat("_state"), "submitted").putLong("generation".concat("_started"), System.currentTimeMillis()).putLong("generation".concat("_finished"), 0L).putString("generation".concat("_error"), "").apply();
                        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(GenerationWorker.class);
                        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                        builder.setConstraints(constraints);
                        OneTimeWorkRequest request = builder.build();
                        WorkManager workManager = WorkManager.getInstance(context);
                        // REPLACE cancels any pending or running request under the
                        // scheduled-generation name, so repeated triggers leave a single
                        // generation job instead of a queue.
                        workManager.enqueueUniqueWork("scheduled-generation", ExistingWorkPolicy.REPLACE, request);
                        RunLogger.INSTANCE.logInfo(context, "07:30\u751f\u6210\u4efb\u52a1\u5df2\u89e6\u53d1");
                    }
                } else if (action.equals("com.synenex.reader.check")) {
                    WorkManager workManager2 = WorkManager.getInstance(context);
                    OneTimeWorkRequest.Builder checkBuilder = new OneTimeWorkRequest.Builder(DeliveryCheckWorker.class);
                    // A plain enqueue with no unique name or constraints, so each check broadcast
                    // adds its own run.
                    workManager2.enqueue(checkBuilder.build());
                }
            } else if (action.equals("com.synenex.reader.remind")) {
                TaskStateStore store = new TaskStateStore(context);
                ReaderAlerts readerAlerts = ReaderAlerts.dailyTasks;
                // done needs both a task dated today and a completed task; a completed task from
                // an earlier day still counts as not done.
                boolean done = store.isTaskDateToday() && store.isTaskComplete();
                boolean hasToday = store.isTaskDateToday();
                if (!done) {
                    // hasToday picks both the body text and the tap target: with a task dated
                    // today the notification opens ReaderActivity, otherwise it opens
                    // MainActivity.
                    ReaderAlerts.postNotification(readerAlerts, context, 53,
                            "\u77e5\u886117:00\u63d0\u9192\uff1a\u4eca\u65e5\u4efb\u52a1\u672a\u5b8c\u6210",
                            hasToday
                            ? "\u4eca\u65e5\u6458\u8981\u7684\u9605\u8bfb\uff0f\u7b54\u9898\u5c1a\u672a\u5b8c\u6210\uff0c18:00\u5c06\u6309\u5f53\u524d\u6a21\u5f0f\u542f\u7528\u9650\u5236\uff1b\u70b9\u51fb\u53bb\u9605\u8bfb\u3002"
                            : "\u4eca\u5929\u8fd8\u6ca1\u6709\u6709\u6548\u5185\u5bb9\u5305\uff0c\u4e0d\u4f1a\u8bef\u542f\u7528\u9650\u5236\uff1b\u53ef\u6253\u5f00\u77e5\u8861\u624b\u52a8\u751f\u6210\u3002",
                            hasToday ? ReaderActivity.class : MainActivity.class);
                }
                RunLogger.INSTANCE.logInfo(context, "17:00\u672a\u5b8c\u6210\u63d0\u9192\u68c0\u67e5\u5df2\u89e6\u53d1");
            }
        }
        // Runs for every action, known, unknown or null, so each broadcast refreshes the schedule.
        AppUtils.scheduleAllJobs(context);
    }
}

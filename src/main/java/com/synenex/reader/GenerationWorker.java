/*
 * Runs one background generation job under WorkManager, either a trial or a regular run as chosen
 * by the "trial" input. The job is recorded as running in the "local_jobs" preferences. The
 * pipeline then runs and its JSON result is saved under a shared scheduler lock. After that the
 * job is marked done, the saved issue is published and the monitor service is refreshed. Failures
 * are logged and marked done with a description, and the returned result decides whether
 * WorkManager retries.
 */
package com.synenex.reader;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GenerationWorker extends Worker {
   public GenerationWorker(Context context, WorkerParameters params) {
      super(context, params);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(params, "params");
   }

   @Override
   public final ListenableWorker.Result doWork() {
      long startedAt = System.currentTimeMillis();
      // A missing or non-Boolean "trial" value means a regular generation run.
      Object trialValue = this.getInputData().getKeyValueMap().get("trial");
      Object trialFlag = trialValue;
      if(!(trialValue instanceof Boolean)) {
         trialFlag = Boolean.valueOf(false);
      }

      Boolean trial = (Boolean)trialFlag;
      boolean isTrial = trial.booleanValue();
      String jobName;
      if(isTrial) {
         jobName = "trial";
      } else {
         jobName = "generation";
      }

      Context context = this.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
      context = context.getApplicationContext();
      // Keys are prefixed with the job name, for example "trial_state" and "trial_started".
      // apply() writes them asynchronously.
      context.getSharedPreferences("local_jobs", 0).edit().putString(jobName + "_state", "running").putLong(jobName + "_started", System.currentTimeMillis()).apply();
      RunLogger logger = RunLogger.INSTANCE;
      Context logContext = this.getApplicationContext();
      String label;
      if(isTrial) {
         label = "试跑";
      } else {
         label = "生成";
      }

      logger.logInfoTagged(logContext, "调度", label + "Worker开始执行", MapsKt.mapOf(new Pair("试跑", trial)));
      ListenableWorker.Result result;
      try {
         Context app = this.getApplicationContext();
         DailyPackage issue;
         // Only generation and saving run under the lock, so concurrent workers take turns on the
         // pipeline while notification and service refresh run outside it.
         synchronized(AppUtils.schedulerLock) {
            DailyPackage generated = new DigestGenerator(app).generateDigest(isTrial);
            TaskStateStore store = new TaskStateStore(app);
            String json = generated.toJson().toString();
            issue = store.saveTask(json);
         }

         // startedAt, taken on entry, is passed here and is separate from the timestamp written
         // into the preferences.
         AppUtils.markJobDone(this.getApplicationContext(), jobName, startedAt, null);
         ReaderAlerts.postNotification(ReaderAlerts.dailyTasks, this.getApplicationContext(), 54, "今日内容已生成", issue.title + "，共" + issue.questions.size() + "道题；点击去阅读。", ReaderActivity.class);
         MonitorService.Companion.refreshNotificationIfShown(this.getApplicationContext());
         result = ListenableWorker.Result.success();
      } catch (Throwable e) {
         String failure = AppUtils.describeFailure(e);
         AppUtils.markJobDone(this.getApplicationContext(), jobName, startedAt, failure);
         String failedJob;
         if(isTrial) {
            failedJob = "试跑";
         } else {
            failedJob = "每日生成";
         }

         RunLogger.INSTANCE.logError(this.getApplicationContext(), "调度", failedJob + "失败：" + failure, e, kotlin.collections.MapsKt.emptyMap());
         // Ordinary exceptions are retried during the first two attempts; budget and state errors fail at once.
         if(e instanceof Exception && !(e instanceof BudgetException) && !(e instanceof IllegalStateException) && this.getRunAttemptCount() < 2) {
            // getRunAttemptCount starts at 0, so the first two runs may retry and the third fails.
            // Throwables that are not Exceptions always fail at once.
            result = ListenableWorker.Result.retry();
         } else {
            result = ListenableWorker.Result.failure();
         }
      }

      return result;
   }
}

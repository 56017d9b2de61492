/*
 * Background job that runs the article fetch, records its progress in the local_jobs preferences
 * and logs its start and end. It marks the job as running, reads an optional force flag, and calls
 * ArticleFetcher.fetchAll while holding AppUtils.keystoreLock. It then marks the job done,
 * logs counts and timing, and refreshes the monitor notification. Any Throwable is recorded as a
 * failed run: an Exception is retried for a limited number of attempts, while any other Throwable
 * fails at once.
 */
package com.synenex.reader;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.llm.ModelClient;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import tasks.LockTaskHelper;

public final class CollectionWorker extends Worker {
    public CollectionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override // androidx.work.Worker
    public final ListenableWorker.Result doWork() {
        long started = System.currentTimeMillis();
        Context applicationContext = getApplicationContext();
        // Each key is the job name plus a suffix, such as collection_state and collection_started.
        // They are written before any work, so the job record shows it as running while the fetch
        // is in progress.
        applicationContext.getApplicationContext().getSharedPreferences("local_jobs", 0).edit().putString("collection".concat("_state"), "running").putLong("collection".concat("_started"), System.currentTimeMillis()).apply();
        // The force input is optional: a missing key or a non-Boolean value falls back to false,
        // so a plain enqueue runs unforced.
        Object forceInput = getInputData().getKeyValueMap().get("force");
        Boolean forceDefault = Boolean.FALSE;
        if (!(forceInput instanceof Boolean)) {
            forceInput = forceDefault;
        }
        boolean isForced = ((Boolean) forceInput).booleanValue();
        RunLogger runLogger = RunLogger.INSTANCE;
        Context startContext = getApplicationContext();
        Boolean forcedFlag = isForced;
        Map<String, ? extends Object> startInfo = MapsKt.mapOf(new Pair<String, Object>("\u5f3a\u5236\u5237\u65b0", forcedFlag));
        runLogger.logInfoTagged(startContext, "\u8c03\u5ea6", "\u91c7\u96c6Worker\u5f00\u59cb\u6267\u884c", startInfo);
        ListenableWorker.Result result = null;
        try {
            Context fetchContext = getApplicationContext();
            SynenexDatabase.Companion.getInstance(fetchContext);
            Context context = fetchContext.getApplicationContext();
            new ModelConfigStore(context);
            new ModelClient(context);
            new LockTaskHelper(context, 3);
            FetchStats fetchStats = null;
            // Holding the shared static lock means two fetches in this process never overlap; a
            // second worker blocks until the first finishes.
            synchronized (AppUtils.keystoreLock) {
                ArticleFetcher articleFetcher = new ArticleFetcher(fetchContext);
                fetchStats = articleFetcher.fetchAll(isForced);
            }
            Context doneContext = getApplicationContext();
            String job = "collection";
            // Passing null as the error records a successful run; the catch block passes the
            // failure description in this position instead.
            AppUtils.markJobDone(doneContext, job, started, null);
            Context finishContext = getApplicationContext();
            Integer addedArticles = fetchStats.added;
            // Logs the number added, the number of failed sources and the elapsed milliseconds
            // measured from started, the same timestamp used for the job record.
            Map<String, ? extends Object> completeInfo = MapsKt.mapOf(
                    new Pair<String, Object>("\u65b0\u589e", addedArticles),
                    new Pair<String, Object>("\u5931\u8d25\u6e90", Integer.valueOf(fetchStats.failedSources.size())),
                    new Pair<String, Object>("\u8017\u65f6ms", Long.valueOf(System.currentTimeMillis() - started)));
            runLogger.logInfoTagged(finishContext, "\u8c03\u5ea6", "\u91c7\u96c6Worker\u5b8c\u6210", completeInfo);
            Context refreshContext = getApplicationContext();
            MonitorService.Companion.refreshNotificationIfShown(refreshContext);
            result = new ListenableWorker.Result.Success();
        } catch (Throwable workFailure) {
            String failureText = AppUtils.describeFailure(workFailure);
            Context failContext = getApplicationContext();
            AppUtils.markJobDone(failContext, "collection", started, failureText);
            Context errorLogContext = getApplicationContext();
            Map<String, ? extends Object> empty = MapsKt.emptyMap();
            RunLogger.logError(errorLogContext, "\u8c03\u5ea6", "\u91c7\u96c6Worker\u5f02\u5e38\uff1a".concat(failureText), workFailure, empty);
            // While getRunAttemptCount() is below 3 (attempts 0, 1 and 2), an Exception returns
            // Retry, so the fourth failing run returns Failure. An Error or any other
            // non-Exception Throwable returns Failure immediately.
            result = workFailure instanceof Exception ? getRunAttemptCount() < 3 ? new ListenableWorker.Result.Retry() : new ListenableWorker.Result.Failure() : new ListenableWorker.Result.Failure();
        }
        return result;
    }
}

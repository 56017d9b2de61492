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
        Object obj = getInputData().getKeyValueMap().get("force");
        Boolean bool = Boolean.FALSE;
        if (!(obj instanceof Boolean)) {
            obj = bool;
        }
        boolean isForced = ((Boolean) obj).booleanValue();
        RunLogger runLogger = RunLogger.INSTANCE;
        Context applicationContext2 = getApplicationContext();
        Boolean value = isForced;
        Map<String, ? extends Object> extra = MapsKt.mapOf(new Pair<String, Object>("\u5f3a\u5236\u5237\u65b0", value));
        runLogger.logInfoTagged(applicationContext2, "\u8c03\u5ea6", "\u91c7\u96c6Worker\u5f00\u59cb\u6267\u884c", extra);
        ListenableWorker.Result result = null;
        try {
            Context applicationContext3 = getApplicationContext();
            SynenexDatabase.Companion.getInstance(applicationContext3);
            Context context = applicationContext3.getApplicationContext();
            new ModelConfigStore(context);
            new ModelClient(context);
            new LockTaskHelper(context, 3);
            FetchStats fetchSummary = null;
            // Holding the shared static lock means two fetches in this process never overlap; a
            // second worker blocks until the first finishes.
            synchronized (AppUtils.keystoreLock) {
                ArticleFetcher articleFetcher = new ArticleFetcher(applicationContext3);
                fetchSummary = articleFetcher.fetchAll(isForced);
            }
            Context applicationContext4 = getApplicationContext();
            String job = "collection";
            // Passing null as the error records a successful run; the catch block passes the
            // failure description in this position instead.
            AppUtils.markJobDone(applicationContext4, job, started, null);
            Context applicationContext5 = getApplicationContext();
            Integer value2 = fetchSummary.added;
            // Logs the number added, the number of failed sources and the elapsed milliseconds
            // measured from started, the same timestamp used for the job record.
            Map<String, ? extends Object> completeInfo = MapsKt.mapOf(
                    new Pair<String, Object>("\u65b0\u589e", value2),
                    new Pair<String, Object>("\u5931\u8d25\u6e90", Integer.valueOf(fetchSummary.failedSources.size())),
                    new Pair<String, Object>("\u8017\u65f6ms", Long.valueOf(System.currentTimeMillis() - started)));
            runLogger.logInfoTagged(applicationContext5, "\u8c03\u5ea6", "\u91c7\u96c6Worker\u5b8c\u6210", completeInfo);
            Context applicationContext6 = getApplicationContext();
            MonitorService.Companion.refreshNotificationIfShown(applicationContext6);
            result = new ListenableWorker.Result.Success();
        } catch (Throwable th) {
            String describeFailure = AppUtils.describeFailure(th);
            Context applicationContext7 = getApplicationContext();
            AppUtils.markJobDone(applicationContext7, "collection", started, describeFailure);
            RunLogger runLogger2 = RunLogger.INSTANCE;
            Context applicationContext8 = getApplicationContext();
            Map<String, ? extends Object> empty = MapsKt.emptyMap();
            RunLogger.logError(applicationContext8, "\u8c03\u5ea6", "\u91c7\u96c6Worker\u5f02\u5e38\uff1a".concat(describeFailure), th, empty);
            // While getRunAttemptCount() is below 3 (attempts 0, 1 and 2), an Exception returns
            // Retry, so the fourth failing run returns Failure. An Error or any other
            // non-Exception Throwable returns Failure immediately.
            result = th instanceof Exception ? getRunAttemptCount() < 3 ? new ListenableWorker.Result.Retry() : new ListenableWorker.Result.Failure() : new ListenableWorker.Result.Failure();
        }
        return result;
    }
}

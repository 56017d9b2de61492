/*
 * Holds the daily content package and the per-package progress that drive the evening restriction.
 * The package is stored as JSON in an AtomicFile under the files directory, and loadTask keeps a
 * parsed copy until the file's modification time or length changes. Completion, failures, the
 * chosen mode and read status live in the task_state preferences, each tied to a task key made of
 * the date and the package digest, so saving a new package makes old progress stop matching.
 * isRestrictionActive combines this state with the Asia/Shanghai clock.
 */
package com.synenex.reader;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import app.llm.ModelClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.json.JSONException;

public final class TaskStateStore {
    public final Context appContext;
    public final SharedPreferences prefs;
    public final AtomicFile dailyFile;
    /**
     * Digest of the cached package, joined with its date in getTaskKey; only meaningful after a
     * successful load or save.
     */
    public String cachedDigest;
    /**
     * -1 never equals what File reports (0 for a missing file), so the first loadTask always reads
     * the file.
     */
    public long cachedModified;
    public long cachedLength;
    public DailyPackage cachedTask;

    public TaskStateStore(Context context) {
        this.appContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = this.appContext.getSharedPreferences("task_state", 0);
        this.prefs = sharedPreferences;
        this.dailyFile = new AtomicFile(new File(this.appContext.getFilesDir(), "daily_package.json"));
        this.cachedDigest = "";
        this.cachedModified = -1L;
        this.cachedLength = -1L;
    }

    public static String today() {
        // ISO-8601 date in the fixed Asia/Shanghai zone, whatever the device zone is; it is
        // compared as a plain string with package dates.
        String date = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
        return date;
    }

    public final ReadingMode getConfiguredMode() {
        Object result;
        try {
            result = ReadingMode.valueOf(this.prefs.getString("configured_mode", "STANDARD"));
        }
        catch (Throwable throwable) {
            result = kotlin.ResultKt.createFailure(throwable);
        }
        // A stored name that valueOf rejects goes down the catch path, and a Result.Failure result
        // is replaced by STANDARD.
        return (ReadingMode) (result instanceof kotlin.Result.Failure ? ReadingMode.STANDARD : result);
    }

    public final synchronized DailyPackage loadTask() {
        // The cached package is reused while the file on disk is unchanged.
        if (this.cachedTask == null || this.cachedModified != this.dailyFile.getBaseFile().lastModified() || this.cachedLength != this.dailyFile.getBaseFile().length()) {
            try {
                String text;
                // A missing or unreadable file throws here, and the method returns null instead of
                // the old cached package.
                FileInputStream fileInputStream = this.dailyFile.openRead();
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, kotlin.text.Charsets.UTF_8);
                BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
                try {
                    text = kotlin.io.TextStreamsKt.readText(reader);
                }
                catch (Throwable throwable) {
                    // On a read failure the method returns null; nothing propagates to the caller.
                    try {
                        throw throwable;
                    }
                    catch (Throwable throwable2) {
                        try {
                            kotlin.io.CloseableKt.closeFinally(reader, throwable);
                            throw throwable2;
                        }
                        catch (Exception exception) {
                            return null;
                        }
                    }
                }
                try {
                    kotlin.io.CloseableKt.closeFinally(reader, null);
                    // If parsing throws, the cache keeps the old package; if the digest throws,
                    // cachedTask is already the new package but the stamps are stale, so the next
                    // call reads again.
                    DailyPackage dailyPackage = this.cachedTask = AppUtils.parseContentPack(text);
                    this.cachedDigest = this.cachedTask.contentDigest();
                    this.cachedModified = this.dailyFile.getBaseFile().lastModified();
                    this.cachedLength = this.dailyFile.getBaseFile().length();
                    return dailyPackage;
                }
                catch (Exception exception) {
                    return null;
                }
            }
            catch (Exception exception) {
                return null;
            }
        }
        return this.cachedTask;
    }

    public final synchronized DailyPackage saveTask(String content) throws IOException, NoSuchAlgorithmException, JSONException {
        // Parsing comes first, so invalid content throws before the file is touched.
        DailyPackage dailyPackage = AppUtils.parseContentPack(content);
        // AtomicFile writes aside and replaces the old file only in finishWrite, while failWrite
        // discards the partial write, so readers see either the old package or the complete new
        // one.
        FileOutputStream fileOutputStream = this.dailyFile.startWrite();
        try {
            // The file holds the package's toJson form, not the raw content passed in.
            String json = dailyPackage.toJson().toString();
            Charset charset = kotlin.text.Charsets.UTF_8;
            byte[] bytes = json.getBytes(charset);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            this.dailyFile.finishWrite(fileOutputStream);
        }
        catch (Throwable throwable) {
            this.dailyFile.failWrite(fileOutputStream);
            throw throwable;
        }
        // The cache is filled directly with stamps from the file just written, so the next
        // loadTask does not read it again.
        this.cachedTask = dailyPackage;
        this.cachedDigest = this.cachedTask.contentDigest();
        this.cachedModified = this.dailyFile.getBaseFile().lastModified();
        this.cachedLength = this.dailyFile.getBaseFile().length();
        Object result;
        try {
            // Archiving into package_history is best effort: a failure is only logged and the
            // saved package is still returned.
            // The history screen takes the same class lock while it reads the folder, so it never
            // sees a half-written file.
            synchronized (ModelClient.class) {
                result = new ModelClient(new File(this.appContext.getFilesDir(), "package_history")).saveEntry(dailyPackage);
            }
        }
        catch (Throwable throwable) {
            result = kotlin.ResultKt.createFailure(throwable);
        }
        Throwable throwable = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        if (throwable != null) {
            RunLogger.INSTANCE.logInfo(this.appContext, "\u5386\u53f2\u5f52\u6863\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u5f53\u524d\u5185\u5bb9\uff09\uff1a" + throwable.getClass().getSimpleName());
        }
        RunLogger.INSTANCE.logInfo(this.appContext, "\u5185\u5bb9\u5305\u5df2\u4fdd\u5b58\uff1a" + dailyPackage.taskDate + "\uff0c" + dailyPackage.questions.size() + "\u9053\u6709\u6548\u9898\uff0c\u751f\u4ea7\u65b9" + dailyPackage.producer);
        return dailyPackage;
    }

    public final void markTaskComplete() {
        String key = this.getTaskKey();
        // With no loadable package there is no key, so nothing is recorded and nothing is lifted.
        if (key == null) return;
        // Completion is stored as the current task key, so it stops counting as soon as a package
        // with another date or digest is saved.
        this.prefs.edit().putString("complete_key", key).apply();
        RunLogger.INSTANCE.logInfo(this.appContext, "今日任务完成，解除限制");
        DevicePolicyManager devicePolicyManager = this.appContext.getSystemService(DevicePolicyManager.class);
        ComponentName componentName = new ComponentName(this.appContext, AdminReceiver.class);
        Object ownerResult;
        try {
            // A throw from the device-owner check counts as not being owner.
            ownerResult = devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(this.appContext.getPackageName());
        }
        catch (Throwable throwable) {
            ownerResult = kotlin.ResultKt.createFailure(throwable);
        }
        boolean deviceOwner = (Boolean) (ownerResult instanceof kotlin.Result.Failure ? Boolean.FALSE : ownerResult);
        // As device owner, lift the uninstall block and lock-task whitelist.
        if (deviceOwner && devicePolicyManager != null) {
            Object result;
            try {
                devicePolicyManager.setUninstallBlocked(componentName, this.appContext.getPackageName(), false);
                // An empty array clears the lock-task package list.
                devicePolicyManager.setLockTaskPackages(componentName, new String[0]);
                result = kotlin.Unit.INSTANCE;
            }
            catch (Throwable throwable) {
                result = kotlin.ResultKt.createFailure(throwable);
            }
            Throwable throwable = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
            if (throwable != null) {
                RunLogger.INSTANCE.logInfo(this.appContext, "Device Owner\u89e3\u9664\u5931\u8d25\uff1a" + throwable.getClass().getSimpleName());
            }
        }
        // Runs last, after the key is stored, so the new evaluation already sees the task as
        // complete.
        AccessibilityStatus.runEvaluation();
    }

    public final String getTaskKey() {
        // loadTask must run first because it refreshes cachedDigest; a package dated D with digest X
        // gives the key "D:X".
        DailyPackage dailyPackage = this.loadTask();
        String key = null;
        if (dailyPackage != null) {
            String cachedDigest = this.cachedDigest;
            key = dailyPackage.taskDate + ":" + cachedDigest;
        }
        return key;
    }

    public final boolean isTaskComplete() {
        // With no package the key is null, which does not match a stored non-null string, so this
        // returns false.
        return Objects.equals(this.prefs.getString("complete_key", ""), this.getTaskKey());
    }

    public final boolean isTaskDateToday() {
        DailyPackage dailyPackage = this.loadTask();
        return Objects.equals(dailyPackage != null ? dailyPackage.taskDate : null, TaskStateStore.today());
    }

    public final int getFailedCount() {
        // Failures stored for another key read as 0, and a negative stored count is clamped to 0;
        // failed_key matching with failed_count 3 returns 3.
        if (!Objects.equals(this.prefs.getString("failed_key", ""), this.getTaskKey())) {
            return 0;
        }
        int count = this.prefs.getInt("failed_count", 0);
        return count >= 0 ? count : 0;
    }

    public final boolean isRestrictionActive() {
        DailyPackage dailyPackage = this.loadTask();
        if (dailyPackage == null) {
            return false;
        }
        ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"));
        String today = TaskStateStore.today();
        // Restriction applies from 18:00 (minute 1080) on the package's own date.
        boolean afterDeadline = zonedDateTime.getHour() * 60 + zonedDateTime.getMinute() >= 1080;
        boolean complete = this.isTaskComplete();
        // A package dated any other day, such as yesterday's, never triggers the restriction, even
        // after 18:00.
        return dailyPackage.taskDate.equals(today) && afterDeadline && !complete;
    }

    public final ReadingMode resolveMode() {
        String key = this.getTaskKey();
        if (key == null) {
            // With no package the configured mode is returned and nothing is stored.
            return this.getConfiguredMode();
        }
        String modeKey = this.prefs.getString("mode_key", "");
        String modeValue = this.prefs.getString("mode_value", "");
        // The mode is fixed per package once chosen.
        if (Objects.equals(modeKey, key) && modeValue != null) {
            try {
                return ReadingMode.valueOf(modeValue);
            }
            catch (Throwable throwable) {
                // An unknown stored value falls through, so the mode is picked again and
                // overwritten.
                kotlin.ResultKt.createFailure(throwable);
            }
        }
        ReadingMode readingMode = this.getConfiguredMode();
        // The first call for a new key stores the configured mode, so changing the setting later
        // only affects the next package.
        this.prefs.edit().putString("mode_key", key).putString("mode_value", readingMode.name()).apply();
        return readingMode;
    }

    public final TaskSnapshot getSnapshot() {
        DailyPackage dailyPackage = this.loadTask();
        // resolveMode may write preferences here as a side effect; loadTask is called several
        // times but hits the cache while the file is unchanged, and with no package the date shows
        // the placeholder label.
        return new TaskSnapshot(Objects.equals(dailyPackage != null ? dailyPackage.taskDate : null, TaskStateStore.today()), dailyPackage != null ? dailyPackage.taskDate : "\u672a\u540c\u6b65", Objects.equals(this.prefs.getString("read_key", ""), this.getTaskKey()), this.isTaskComplete(), this.getFailedCount(), this.resolveMode());
    }
}

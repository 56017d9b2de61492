/*
 * On process start, initializes the database, schedules the daily 18:00 job and the other jobs,
 * then logs a startup line.
 */
package com.synenex.reader;

import android.app.Application;

public final class ReaderApp extends Application {
    /**
     * Count of the app's own activities in the foreground; the accessibility service ignores
     * events from its own package while this is zero or less.
     */
    volatile static int foregroundActivities = 0;
    public static final ReaderStub Companion = new ReaderStub();

    @Override
    public void onCreate() {
        super.onCreate();
        SynenexDatabase.Companion.getInstance(this);
        AppUtils.scheduleDailyAt18(this);
        AppUtils.scheduleAllJobs(this);
        RunLogger.INSTANCE.logInfo(this, "知衡 0.6.2 (24) 已启动");
    }
}

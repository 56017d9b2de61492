/*
 * Covers the app's background scheduling with Robolectric and WorkManager test support. The tests
 * check that start-up registers the daily alarms and the unique periodic work. They fire alarms
 * the way the system would and check what the receivers and workers do: generation state in
 * local_jobs, notifications 52 and 53, lock-task restriction and log lines. Further tests cover
 * the accessibility watchdog's alert and MonitorService's foreground notification. Helpers map
 * alarms by request code, wait for work to finish and read the RunLogger log. assertAlarms checks
 * that each of the four alarms is due at its Shanghai time within the next day.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Issue 7: the app's start, alarms, receivers, workers, notifications and the status service. */
@RunWith(WorkTestSupport.Runner.class)
public class SchedulingTest {
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Robolectric's shadow records each set alarm, so the tests can find it by request code and
     * fire it.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void startOpensDatabaseRegistersAlarmsAndPeriodicWork() throws Exception {
        assertTrue(app instanceof ReaderApp);
        assertNotNull(SynenexDatabase.instance);
        assertAlarms();
        WorkManager workManager = WorkManager.getInstance(app);
        // The work id is stored so the check after re-registering can prove the same work was
        // kept.
        UUID collection = workManager.getWorkInfosForUniqueWork("hourly-local-collection").get().get(0).getId();
        assertEquals(1, workManager.getWorkInfosForUniqueWork("access-watch").get().size());
        // Registering again (every broadcast does) keeps the registered periodic work.
        AppUtils.scheduleAllJobs(app);
        assertEquals(collection, workManager.getWorkInfosForUniqueWork("hourly-local-collection").get().get(0).getId());
        assertTrue(log().contains("已启动"));
    }

    @Test
    public void generateRecordsSubmittedAndRunsTheUniqueGenerationWork() throws Exception {
        SharedPreferences jobs = app.getSharedPreferences("local_jobs", 0);
        // Stale values from an earlier run, which a new submission must clear.
        jobs.edit().putString("generation_state", "done").putLong("generation_finished", 5L).putString("generation_error", "旧").commit();
        // The worker cannot finish while the test holds the pipeline lock.
        synchronized (AppUtils.schedulerLock) {
            fire(730);
            // Submitting resets generation_finished to 0 and the error to an empty string.
            assertFalse("done".equals(jobs.getString("generation_state", "")));
            assertEquals(0L, jobs.getLong("generation_finished", -1L));
            assertEquals("", jobs.getString("generation_error", null));
            // Exactly one entry under the unique name, so the generation work is not queued twice.
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("scheduled-generation").get().size());
        }
        // The work needs a connected network, which the host reports now (collection is not this test's).
        WorkManager.getInstance(app).cancelUniqueWork("hourly-local-collection");
        // Each pass reports the network as connected again and idles the main looper, until the
        // worker records done or 30 s pass.
        until(() -> {
            WorkTestSupport.connect(app);
            return "done".equals(jobs.getString("generation_state", ""));
        });
        assertTrue(jobs.getLong("generation_finished", 0L) > 0L);
    }

    @Test
    public void checkNotifiesOnlyWhenTodaysPackageIsMissing() throws Exception {
        // Without today's package the 08:00 check posts notification 52; once the package is saved
        // it posts nothing.
        assertNotNull(runCheck());
        new TaskStateStore(app).saveTask(packJson(TaskStateStore.today()));
        assertNull(runCheck());
    }

    @Test
    public void remindNotifiesOnlyWhileTodaysTaskIsNotDoneOpeningReaderOrHome() throws Exception {
        // With no package the reminder opens the home screen, with an unfinished one it opens the
        // reader, and once the task is complete no reminder is posted.
        assertEquals(MainActivity.class.getName(), remindTarget());
        TaskStateStore store = new TaskStateStore(app);
        store.saveTask(packJson(TaskStateStore.today()));
        assertEquals(ReaderActivity.class.getName(), remindTarget());
        store.markTaskComplete();
        assertNull(remindTarget());
    }

    @Test
    public void alarmAppliesDeviceOwnerRestrictionOnlyWhileActiveAndReschedules() throws Exception {
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Lock-task and uninstall blocking can only be set by a device owner, so the test admin is
        // made one first.
        shadowOf(policy).setDeviceOwner(admin);
        fire(1800);
        // With no package for today nothing is restricted, but the alarm is set again for the next
        // 18:00.
        assertEquals(0, policy.getLockTaskPackages(admin).length);
        assertTrue(alarmsByCode().containsKey(1800));
        new TaskStateStore(app).saveTask(packJson(TaskStateStore.today()));
        // ZonedDateTime is mocked to 17:59 Shanghai time, one minute before the restriction
        // starts, so nothing changes yet.
        try (MockedStatic<ZonedDateTime> afternoon = WorkTestSupport.shanghaiAt(17, 59)) {
            fire(1800);
        }
        assertEquals(0, policy.getLockTaskPackages(admin).length);
        // Today's unfinished package restricts from 18:00 Shanghai time on.
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(18, 0)) {
            fire(1800);
        }
        assertTrue(Arrays.asList(policy.getLockTaskPackages(admin)).contains(app.getPackageName()));
        // When the restriction applies, the app is added to the lock-task packages and its
        // uninstall is blocked.
        assertTrue(policy.isUninstallBlocked(admin, app.getPackageName()));
        assertTrue(alarmsByCode().containsKey(1800));
    }

    @Test
    public void bootAndTimeChangeRescheduleAndLog() throws Exception {
        String[][] cases = {{Intent.ACTION_BOOT_COMPLETED, "开机或升级后已恢复任务状态"}, {Intent.ACTION_TIMEZONE_CHANGED, "系统时间或时区变化后已重新核对任务"}};
        for (String[] c : cases) {
            // The alarms are cleared first, so assertAlarms can only pass if the broadcast
            // registered them again.
            cancelAlarms();
            app.sendBroadcast(new Intent(c[0]));
            ShadowLooper.idleMainLooper();
            assertAlarms();
            assertTrue(c[0], log().contains(c[1]));
        }
    }

    @Test
    public void watchdogNotifiesWhenAccessibilityServiceIsOffAndNotWhenOn() throws Exception {
        // With auto restore turned off, the worker is expected to raise the alert.
        app.getSharedPreferences("shizuku_prefs", 0).edit().putBoolean("auto_restore", false).commit();
        Notification alert = runWatch();
        assertNotNull(alert);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(alert.getChannelId()).getImportance());
        // Tapping the alert opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(alert.contentIntent).getSavedIntent().getAction());
        ReaderAlerts.checkAccessibilityState(app, "测试");
        assertEquals(1, shadowOf(notifications).size());
        // A second check updates the same notification instead of adding one, and the
        // only-alert-once flag keeps the update silent.
        assertTrue("a re-post does not alert again", (shadowOf(notifications).getNotification(ReaderAlerts.ACCESS_ALERT_ID).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        // Enabled services form a colon-separated list, and ours is listed second, so the match
        // must look past the first entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:" + new ComponentName(app, ReadingAccessibilityService.class).flattenToString());
        ReaderAlerts.checkAccessibilityState(app, "测试");
        // Once the service is enabled, the check removes the alert.
        assertEquals(0, shadowOf(notifications).size());
        assertNull(runWatch());
        assertTrue(log().contains("原因=周期检测"));
    }

    @Test
    public void monitorServiceShowsJobStatesAndRefreshesOnlyWhileShown() throws Exception {
        // A null error marks the collection job as a success, and the notification then shows 成功.
        AppUtils.markJobDone(app, "collection", 1L, null);
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        assertEquals(42, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(text(shadowOf(service.get()).getLastForegroundNotification()).contains("成功"));
        ShadowLooper.idleMainLooper();
        // Counts the per-minute check lines already logged, so the next assertion looks only at
        // what 60 s of looper time adds.
        int checks = count("常驻服务每分钟检测");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(checks + 1, count("常驻服务每分钟检测"));
        AppUtils.markJobDone(app, "collection", 1L, "网络失败");
        // While notification 42 is shown, a refresh posts the new error text.
        MonitorService.Companion.refreshNotificationIfShown(app);
        assertTrue(text(shadowOf(notifications).getNotification(42)).contains("网络失败"));
        notifications.cancel(42);
        // After the user dismisses it, a refresh must not post it again.
        MonitorService.Companion.refreshNotificationIfShown(app);
        assertNull(shadowOf(notifications).getNotification(42));
    }

    // ---- helpers ----

    /** Fires the registered alarm with this request code the way the system does. */
    private void fire(int requestCode) {
        // The looper is idled so the broadcast the alarm sends reaches its receiver before the
        // caller checks the result.
        alarms.fireAlarm(alarmsByCode().get(requestCode));
        ShadowLooper.idleMainLooper();
    }

    private Notification runCheck() throws Exception {
        notifications.cancelAll();
        fire(800);
        // Waits for every DeliveryCheckWorker run the alarm queued, so notification 52 is final
        // when it is read.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(DeliveryCheckWorker.class.getName()).get()) {
            WorkTestSupport.await(app, info.getId());
        }
        return shadowOf(notifications).getNotification(52);
    }

    private String remindTarget() {
        notifications.cancelAll();
        fire(1700);
        Notification n = shadowOf(notifications).getNotification(53);
        // Returns the class the reminder opens, or null when no reminder was posted.
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private Notification runWatch() throws Exception {
        notifications.cancelAll();
        OneTimeWorkRequest request = OneTimeWorkRequest.from(AccessWatchWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // The worker is run directly instead of waiting for the periodic schedule, and the method
        // returns only after it ends.
        WorkTestSupport.await(app, request.getId());
        return shadowOf(notifications).getNotification(ReaderAlerts.ACCESS_ALERT_ID);
    }

    private void cancelAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
    }

    private Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarmsByCode() {
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> byCode = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // If two alarms share a request code, the one listed later replaces the earlier one in
            // the map.
            byCode.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return byCode;
    }

    /** 18:00 restriction, 07:30 generate, 08:00 check, 17:00 remind: each the next such time in Shanghai. */
    private void assertAlarms() {
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> byCode = alarmsByCode();
        // Columns: request code, action suffix (null means the intent has no action), receiver
        // class, hour, minute.
        Object[][] expected = {{1800, null, AlarmReceiver.class, 18, 0}, {730, "generate", DailyPipelineReceiver.class, 7, 30},
                {800, "check", DailyPipelineReceiver.class, 8, 0}, {1700, "remind", DailyPipelineReceiver.class, 17, 0}};
        for (Object[] e : expected) {
            ShadowAlarmManager.ScheduledAlarm alarm = byCode.get((Integer) e[0]);
            assertNotNull("alarm " + e[0], alarm);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(e[1] == null ? null : "com.synenex.reader." + e[1], intent.getAction());
            assertEquals(((Class<?>) e[2]).getName(), intent.getComponent().getClassName());
            ZonedDateTime at = Instant.ofEpochMilli(alarm.getTriggerAtMs()).atZone(SHANGHAI);
            assertEquals(e[3], at.getHour());
            assertEquals(e[4], at.getMinute());
            // Each alarm must be strictly in the future and less than a day away, so it is the
            // next occurrence of that time.
            assertTrue(at.isAfter(ZonedDateTime.now(SHANGHAI)) && at.isBefore(ZonedDateTime.now(SHANGHAI).plusDays(1)));
        }
    }

    private String log() {
        return String.join("\n", RunLogger.INSTANCE.readLogs(app));
    }

    private int count(String text) {
        // split with limit −1 keeps trailing empty parts, so the count of parts minus one is the
        // number of matches. For example, "xAyA" split on "A" gives three parts, so two matches.
        return log().split(text, -1).length - 1;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and idles the main looper on each pass; after 30 s it fails with
        // "timed out".
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A package that passes validation: one section and ten four-option questions. */
    static String packJson(String taskDate) throws JSONException {
        JSONArray questions = new JSONArray();
        for (int i = 0; i < 10; i++) {
            questions.put(new JSONObject().put("id", "q" + i).put("prompt", "问" + i)
                    .put("options", new JSONArray().put("甲").put("乙").put("丙").put("丁")).put("correct_index", 0)
                    .put("explanation", "因").put("section_id", "s1").put("source_url", "https://example.org/a").put("evidence_quote", "甲"));
        }
        // The single section has no citations; every question points at it as s1.
        JSONObject section = new JSONObject().put("id", "s1").put("title", "题").put("body", "文").put("citations", new JSONArray());
        return new JSONObject().put("schema_version", 2).put("date", taskDate).put("task_date", taskDate)
                .put("generated_at", taskDate + "T07:30:00+08:00").put("title", "今日").put("summary_char_count", 1)
                .put("sections", new JSONArray().put(section)).put("questions", questions).toString();
    }
}

/*
 * Drives MainActivity through Robolectric against the real WorkManager and checks what the home
 * screen shows and starts. It covers the headline and buttons as the stored task moves through its
 * stages, the production card and its refresher, the permission and restriction cards, the manual
 * collection and generation buttons, the bottom tabs, and the wallpaper theme. Each test seeds
 * state through TaskStateStore, shared preferences or the model config store. It then either
 * builds a fresh activity or calls tick() so the running activity's refresher reads the new state.
 * Enqueued work is checked by reading the stored request's input data through input().
 */
package com.synenex.reader;

import static com.synenex.reader.ReaderQuizTest.button;
import static com.synenex.reader.ReaderQuizTest.pack;
import static com.synenex.reader.ReaderQuizTest.textView;
import static com.synenex.reader.ReaderQuizTest.texts;
import static com.synenex.reader.ReaderQuizTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreProvider;

/** The start and the home screen (issue 8): MainActivity as launched, with the real WorkManager. */
@RunWith(WorkTestSupport.Runner.class)
public class HomeScreenTest {
    /**
     * Today's date in the Asia/Shanghai zone as an ISO yyyy-MM-dd string, the same form that
     * pack() takes and the headline texts contain; it is computed once, when the class loads.
     */
    private static final String TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
    private Application app;
    private TaskStateStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static instance field so no database state held there from an earlier test
        // carries into this one.
        SynenexDatabase.instance = null;
        store = new TaskStateStore(app);
    }

    /**
     * setup() runs create, start, resume and visible, so the returned activity has already drawn
     * its first state before any assertion.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The 2-second refresher's next pass. */
    private static void tick() {
        // Advances the main looper's clock by two seconds and runs whatever became due, which lets
        // the refresher's delayed pass run after a test changes stored state.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Returns one input key of the request last listed under a unique work name; it throws if
     * nothing was ever enqueued under that name. WorkInfo carries no input data, so the WorkSpec
     * is fetched by id from WorkManager's own database.
     */
    private Object input(String uniqueName, String key) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
        WorkInfo last = infos.get(infos.size() - 1);
        // Room refuses the main thread, so the stored request is read on another one.
        return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(last.getId().toString()).input.getKeyValueMap().get(key)).get();
    }

    @Test
    public void headlineAndButtonsFollowTheTaskStateOnEachRefresh() throws Exception {
        // With no pack stored, the first draw shows the no-content headline and both the reading
        // and quiz buttons are disabled.
        MainActivity activity = start();
        assertTrue(texts(activity).contains("今天内容尚未生成。没有可读内容时不会启用限制。\n暂无内容包"));
        assertFalse(button(activity, "阅读最近内容（无，不计今日任务）").isEnabled());
        assertFalse(button(activity, "开始答题").isEnabled());

        // A pack dated yesterday enables reading the latest content, labelled with its date, but
        // never the quiz, because it is not today's task.
        String yesterday = LocalDate.parse(TODAY).minusDays(1).toString();
        store.saveTask(pack(yesterday, 15).toString());
        tick();
        assertTrue(texts(activity).contains("今天" + TODAY + "尚无有效内容；可点“手机生成今日内容”"));
        assertTrue(button(activity, "阅读最近内容（" + yesterday + "，不计今日任务）").isEnabled());
        assertFalse(button(activity, "开始答题").isEnabled());

        // With today's pack of 15 questions, the headline lists the task and content dates, the
        // character and question counts, and the reading mode; the quiz stays locked until the
        // text is read.
        store.saveTask(pack(TODAY, 15).toString());
        tick();
        assertTrue(texts(activity).contains("今日任务未完成，请在18:00前阅读。\n最近内容：任务" + TODAY + "｜内容" + TODAY + "\n摘要字符：3000｜有效题库：15题\n当前模式：" + ReadingMode.STANDARD.getLabel()));
        assertFalse(button(activity, "开始答题").isEnabled());

        // Writing the current task key as read_key is what the screen treats as having finished
        // the text; after the next pass, the quiz button enables.
        store.prefs.edit().putString("read_key", store.getTaskKey()).commit();
        tick();
        assertTrue(texts(activity).contains("正文已读完，下一步完成答题。"));
        assertTrue(button(activity, "开始答题").isEnabled());

        // Once the task is complete, the headline reports the restriction lifted and the quiz
        // button is disabled again.
        store.markTaskComplete();
        tick();
        assertTrue(texts(activity).contains("今日任务已完成，限制已解除。"));
        assertFalse(button(activity, "开始答题").isEnabled());
    }

    @Test
    public void productionCardShowsJobStatesAndTheRefresherStopsWhilePaused() {
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With nothing in local_jobs, every job line reads as not yet run and the counts are zero.
        assertTrue(texts(activity).contains("本地文章：0篇｜启用来源：0个\n采集：尚未执行\n试跑：尚未执行\n生成：尚未执行"));
        app.getSharedPreferences("local_jobs", 0).edit().putString("generation_state", "running")
                .putLong("generation_started", System.currentTimeMillis()).commit();
        tick();
        assertTrue(texts(activity).contains("生成：执行中｜开始"));

        // While paused, the refresher does not run, so a tick leaves the running text in place;
        // resuming redraws at once, without a tick, showing the failure with its error and the
        // start time.
        controller.pause();
        app.getSharedPreferences("local_jobs", 0).edit().putString("generation_state", "done")
                .putLong("generation_finished", System.currentTimeMillis()).putString("generation_error", "HTTP 500").commit();
        tick();
        assertTrue(texts(activity).contains("生成：执行中｜开始"));
        controller.resume();
        assertTrue(texts(activity).contains("生成：失败：HTTP 500｜开始"));
    }

    @Test
    public void permissionCardListsExactlyTheMissingPermissionsWithWorkingButtons() {
        // Three permissions are granted up front, so only the battery exemption and the
        // accessibility service should be offered. Their buttons must start the matching system
        // settings screens, and the battery request must name this package.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = start();
        for (String granted : new String[]{"通知权限", "悬浮窗权限", "精确闹钟权限"}) assertNull(button(activity, "去开启" + granted));
        button(activity, "去开启电池优化白名单").performClick();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        button(activity, "去开启无障碍服务").performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the battery exemption is set and the service appears in the enabled list in
        // package/class form, a new activity shows no missing-permission card.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + ReadingAccessibilityService.class.getName());
        assertFalse(texts(start()).contains("权限待开通"));
    }

    @Test
    public void restrictionBrokenCardOnlyWhileTheRestrictionIsActive() throws Exception {
        store.saveTask(pack(TODAY, 15).toString());
        // WorkTestSupport.shanghaiAt mocks ZonedDateTime's statics so the screen sees that
        // Shanghai wall-clock time; try-with-resources closes each mock before the next one opens.
        // At 17:59 the card is absent even with today's task pending.
        try (MockedStatic<ZonedDateTime> afternoon = WorkTestSupport.shanghaiAt(17, 59)) {
            assertFalse(texts(start()).contains("18点限制当前未生效"));
        }
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(18, 0)) {
            MainActivity activity = start();
            assertTrue(texts(activity).contains("18点限制当前未生效"));
            button(activity, "去重新开启无障碍").performClick();
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            // Completing the task lifts the restriction, so a new activity at 18:00 no longer
            // shows the card.
            store.markTaskComplete();
            assertFalse(texts(start()).contains("18点限制当前未生效"));
        }
    }

    @Test
    public void collectNowRecordsSubmittedAndEnqueuesTheForcedCollection() throws Exception {
        // Clicking collect shows the submitted toast, enqueues manual-collection with force set to
        // true, and records the submitted state that the production card shows on the next pass.
        MainActivity activity = start();
        button(activity, "立即采集公开信息").performClick();
        assertEquals("采集已提交：已提交→执行中→成功/失败；首轮60+来源需要数分钟", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, input("manual-collection", "force"));
        tick();
        assertTrue(texts(activity).contains("采集：已提交，等待系统调度｜提交"));
    }

    @Test
    public void trialAndGenerateRefuseWithoutAModelAndEnqueueWithOne() throws Exception {
        // Without a saved model, both buttons refuse with the same toast and nothing is enqueued
        // under manual-generation.
        MainActivity activity = start();
        button(activity, "快速试跑（8篇真实文章验证）").performClick();
        assertEquals("请先在“我的→模型与预算”中保存服务商和API Key", ShadowToast.getTextOfLatestToast());
        button(activity, "手机生成今日内容（正式·前一自然日）").performClick();
        assertEquals("请先在“我的→模型与预算”中保存服务商和API Key", ShadowToast.getTextOfLatestToast());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("manual-generation").get().isEmpty());

        // The key store stub is installed before the config and its API key are saved.
        AndroidKeyStoreProvider.install();
        new ModelConfigStore(app).saveConfig(new ModelConfig("http://localhost:9/v1", "m1", 0, 0, 100, 5, true, "custom"), "sk-test");
        button(activity, "快速试跑（8篇真实文章验证）").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("试跑已提交"));
        // The trial and the formal run share the unique name manual-generation, and input() reads
        // the last request, so the trial flag reads TRUE after the trial and FALSE after the
        // formal run.
        assertEquals(Boolean.TRUE, input("manual-generation", "trial"));
        button(activity, "手机生成今日内容（正式·前一自然日）").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("生成已提交"));
        assertEquals(Boolean.FALSE, input("manual-generation", "trial"));
    }

    @Test
    public void navBarOpensLibrarySourcesAndSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        String[][] tabs = {{"内容库", HistoryActivity.class.getName()}, {"信息源", SourcesActivity.class.getName()}, {"我的", SettingsActivity.class.getName()}};
        // Each of the three tabs starts its own activity; the Today tab starts nothing and leaves
        // the home content in place.
        for (String[] tab : tabs) {
            textView(activity, tab[0]).performClick();
            assertEquals(tab[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        textView(activity, "今日").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(texts(activity).contains("今日任务"));
    }

    @Test
    public void wallpaperAndTextColourFollowTheSettings() {
        app.getSharedPreferences("reading_prefs", 0).edit().putString("wallpaper", "night").commit();
        MainActivity activity = start();
        // The night wallpaper gives the title a light text colour.
        assertEquals(Color.rgb(232, 236, 234), textView(activity, "知衡").getCurrentTextColor());
        ZoomImageView zoom = (ZoomImageView) views(activity).stream().filter(v -> v instanceof ZoomImageView).findFirst().get();
        // After layout the wallpaper covers the screen, centred.
        ShadowLooper.idleMainLooper();
        float w = zoom.getDrawable().getIntrinsicWidth(), h = zoom.getDrawable().getIntrinsicHeight();
        assertTrue(zoom.getWidth() > 0);
        // Scale is the larger of the two view-to-image ratios, so the image covers the view; the
        // leftover width is split evenly. For a 480x800 view and a 1000x1000 image: scale =
        // max(0.48, 0.8) = 0.8, the scaled width is 800, and translateX = (480 - 800) / 2 = -160.
        assertEquals(Math.max(zoom.getWidth() / w, zoom.getHeight() / h), zoom.scale, 1e-4);
        assertEquals((zoom.getWidth() - w * zoom.scale) / 2, zoom.translateX, 1e-2);

        // With no wallpaper there is no image view; the title turns dark and the root frame gets a
        // plain colour background.
        app.getSharedPreferences("reading_prefs", 0).edit().putString("wallpaper", "none").commit();
        activity = start();
        assertEquals(Color.rgb(25, 32, 47), textView(activity, "知衡").getCurrentTextColor());
        assertFalse(views(activity).stream().anyMatch(v -> v instanceof ZoomImageView));
        FrameLayout frame = (FrameLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.rgb(244, 245, 247), ((ColorDrawable) frame.getBackground()).getColor());
    }
}

/*
 * Robolectric tests cover two things: ReadingAccessibilityService's full-screen overlay and
 * StatusOverlayService's floating status panel. Shown windows are counted through the shadow
 * WindowManager, and their text is read by walking the view tree. connect stores a reading mode
 * and today's unfinished task before connecting the service, and WorkTestSupport.shanghaiAt fixes
 * the Shanghai clock inside each try block. Accessibility events are spaced 500 ms apart to clear
 * the service's debounce. The status panel is driven by idling the main looper up to its refresh
 * and by dispatching touch events.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The 18:00 restriction overlay and the floating status window (issue 13). The Shanghai clock is
 * set to each side of 18:00: before it the same events must leave the screen uncovered.
 */
@RunWith(WorkTestSupport.Runner.class)
public class OverlayTest {
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    /**
     * Fixed once per test class; tasks packed with this date count as today's task.
     */
    private static final String TODAY = LocalDate.now(SHANGHAI).toString();
    private Application app;
    private TaskStateStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new TaskStateStore(app);
    }

    private static List<View> windows(Context context) {
        // getViews lists the views currently added through this context's WindowManager, so its
        // size is the number of overlays on screen.
        ShadowWindowManagerImpl manager = Shadow.extract(context.getSystemService(WindowManager.class));
        return manager.getViews();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Appends each TextView's text plus a newline in depth-first order; assertions compare
        // against this exact joined form.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Returns the first Button found depth-first, or null when the tree holds none.
     */
    private static Button button(View view) {
        if (view instanceof Button) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Lets the 400 ms debounce pass, then delivers a window event from the package. */
    private static void eventLater(ReadingAccessibilityService service, String packageName) {
        // Robolectric's SystemClock.sleep advances the fake clock, so 500 ms clears the 400 ms
        // debounce without real waiting.
        SystemClock.sleep(500);
        event(service, packageName);
    }

    private static void event(ReadingAccessibilityService service, String packageName) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private ReadingAccessibilityService connect(String mode) throws Exception {
        // commit() writes synchronously, so the mode is in place when the service connects.
        app.getSharedPreferences("task_state", 0).edit().putString("configured_mode", mode).commit();
        // A task saved under today's date and not yet read gives the service something to enforce.
        store.saveTask(TaskStateTest.pack(TODAY, "晚间简报").toString());
        ReadingAccessibilityService service = Robolectric.setupService(ReadingAccessibilityService.class);
        service.onServiceConnected();
        return service;
    }

    @Test
    public void overlayCoversUntrustedAppsDuringTheRestrictionAndOpensReaderThenQuiz() throws Exception {
        ReadingAccessibilityService service = connect("STANDARD");
        // At 17:59 the same event leaves nothing on screen; closing the static mock before the
        // next block lets the 18:00 mock take over.
        try (MockedStatic<ZonedDateTime> afternoon = WorkTestSupport.shanghaiAt(17, 59)) {
            eventLater(service, "com.example.game");
            assertEquals(0, windows(service).size());
        }
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(18, 0)) {
            eventLater(service, "com.example.game");
            assertEquals(1, windows(service).size());
            coveredUntilDone(service);
        }
    }

    private void coveredUntilDone(ReadingAccessibilityService service) throws Exception {
        // The first overlay shows the heading, the allowed apps and the configured mode's label as
        // consecutive lines.
        assertTrue(texts(windows(service).get(0)).contains("今日信息阅读尚未完成\n现在已过18:00。仅保留知衡、电话、短信与紧急呼叫。\n当前模式：" + ReadingMode.STANDARD.getLabel()));

        // The phone app is allowed during the restriction, so its window event removes the
        // overlay.
        eventLater(service, "com.android.phone");
        assertEquals(0, windows(service).size());
        event(service, "com.example.game");
        assertEquals("a second toggle within 400 ms is dropped", 0, windows(service).size());
        eventLater(service, "com.example.game");
        assertEquals(1, windows(service).size());
        eventLater(service, "com.android.systemui");
        // Events from system UI, and from this app while it has no foreground activity, keep the
        // overlay; only the app's own event with one foreground activity removes it.
        ReaderApp.foregroundActivities = 0;
        eventLater(service, app.getPackageName());
        assertEquals("system UI and the app in the background leave the overlay", 1, windows(service).size());
        ReaderApp.foregroundActivities = 1;
        eventLater(service, app.getPackageName());
        // Reset so the static counter does not carry into later steps.
        ReaderApp.foregroundActivities = 0;
        assertEquals(0, windows(service).size());

        eventLater(service, "com.example.game");
        Button open = button(windows(service).get(0));
        // While the article is unread, the button names the task's title and opens the reader.
        assertEquals("继续阅读 晚间简报", open.getText().toString());
        open.performClick();
        assertEquals(ReaderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Storing the task key as read_key marks the article read, so the next overlay switches
        // its button to the quiz.
        app.getSharedPreferences("task_state", 0).edit().putString("read_key", store.getTaskKey()).commit();
        eventLater(service, "com.android.phone");
        eventLater(service, "com.example.game");
        open = button(windows(service).get(0));
        assertEquals("继续答题", open.getText().toString());
        open.performClick();
        assertEquals(QuizActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Completing the task removes the overlay without any further event.
        store.markTaskComplete();
        assertEquals(0, windows(service).size());
    }

    @Test
    public void strictOverlayShowsTheThresholdAndUnbindingRemovesIt() throws Exception {
        ReadingAccessibilityService service = connect("STRICT");
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(18, 0)) {
            eventLater(service, "com.example.game");
            String shown = texts(windows(service).get(0));
            // Strict mode adds the quiz threshold line directly after the mode line.
            assertTrue(shown, shown.contains("当前模式：" + ReadingMode.STRICT.getLabel() + "\n当前答题门槛：59%"));
            // Unbinding the service takes the overlay down while the restriction still applies.
            service.onUnbind(new Intent());
            assertEquals(0, windows(service).size());
        }
    }

    @Test
    public void outsideTheRestrictionNoOverlayIsShown() throws Exception {
        // Only yesterday's task is saved, so even at 18:00 there is nothing to enforce and no
        // overlay appears.
        store.saveTask(TaskStateTest.pack(LocalDate.parse(TODAY).minusDays(1).toString(), "旧").toString());
        ReadingAccessibilityService service = Robolectric.setupService(ReadingAccessibilityService.class);
        service.onServiceConnected();
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(18, 0)) {
            eventLater(service, "com.example.game");
        }
        assertEquals(0, windows(service).size());
        assertTrue(AccessibilityStatus.isServiceAlive());
    }

    @Test
    public void statusWindowStartsOnlyWhenEnabledAndAllowedToDraw() {
        SharedPreferences prefs = app.getSharedPreferences("overlay_prefs", 0);
        // Drawing is allowed but the enabled flag is unset, so no service start is requested.
        ShadowSettings.setCanDrawOverlays(true);
        OverlayLauncher.startOverlayService(app);
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("enabled", true).commit();
        // The flag is now set but drawing is denied, which again blocks the start.
        ShadowSettings.setCanDrawOverlays(false);
        OverlayLauncher.startOverlayService(app);
        assertNull(shadowOf(app).getNextStartedService());
        // Recreated by the system without the permission: the flag is cleared and it stops.
        StatusOverlayService service = Robolectric.buildService(StatusOverlayService.class).create().startCommand(0, 1).get();
        assertFalse(prefs.getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, windows(service).size());
    }

    @Test
    public void statusWindowShowsStateRefreshesEveryTwentySecondsOpensHomeAndMoves() throws Exception {
        app.getSharedPreferences("overlay_prefs", 0).edit().putBoolean("enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        OverlayLauncher.startOverlayService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StatusOverlayService.class.getName(), started.getComponent().getClassName());
        ServiceController<StatusOverlayService> controller = Robolectric.buildService(StatusOverlayService.class, started).create().startCommand(0, 1);
        StatusOverlayService service = controller.get();
        // The panel runs as a foreground service posted with notification id 44.
        assertEquals(44, shadowOf(service).getLastForegroundNotificationId());
        View panel = windows(service).get(0);
        // Initial state: no articles, no content generated and the accessibility service off.
        assertEquals("知衡 · 今日任务\n文章0｜今日内容未生成\n无障碍已关闭·点设置恢复\n", texts(panel));

        store.saveTask(TaskStateTest.pack(TODAY, "T").toString());
        // Listing the reading service as enabled lets the next refresh report accessibility as
        // normal.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, ReadingAccessibilityService.class).flattenToString());
        // After 19 seconds the panel still shows the old text; the 20th second triggers the
        // refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(texts(panel).contains("今日内容未生成"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("知衡 · 今日任务\n文章0｜待阅读（18:00前）\n无障碍正常\n", texts(panel));

        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A movement of 3 and 4 pixels still counts as a tap, which opens MainActivity.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 103, 104, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        int x = params.x;
        int y = params.y;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A drag of (60, 80) moves the window's layout position by the same amounts and starts no
        // activity.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 160, 180, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 180, 0));
        params = (WindowManager.LayoutParams) panel.getLayoutParams();
        assertEquals(x + 60, params.x);
        assertEquals(y + 80, params.y);
        assertNull("a drag is no tap", shadowOf(app).getNextStartedActivity());
        // Destroying the service removes the panel window.
        controller.destroy();
        assertEquals(0, windows(service).size());
    }
}

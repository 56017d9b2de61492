/*
 * Watches accessibility events from every app and, while the evening restriction is active, covers
 * the screen with a full-screen overlay whenever a package outside the trusted set comes forward.
 * Each event's package name goes to evaluate, which builds a fresh TaskStateStore and then shows
 * or hides the overlay, with at most one toggle per 400 ms. The overlay's button opens the reader
 * or the quiz, depending on whether reading is done. onServiceConnected must run first because it
 * sets the window manager that showOverlay and hideOverlay use.
 */
package com.synenex.reader;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tasks.LockTaskHelper;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Set;

public final class ReadingAccessibilityService extends AccessibilityService {
    /**
     * Weak reference to the connected service; onDestroy clears it only if it still points at this
     * instance, so a newer connection is kept.
     */
    static WeakReference<ReadingAccessibilityService> instance;
    public static final AccessibilityStatus Companion = new AccessibilityStatus();
    private WindowManager windowManager;
    /**
     * Uptime in milliseconds of the last show or hide, used for the 400 ms debounce.
     */
    private long lastToggleAt;
    /**
     * Root view of the added overlay, or null when none is shown; evaluate reads this to know the
     * current state.
     */
    private View overlay;

    public static void openTaskFromOverlay(ReadingAccessibilityService accessibilityService, TaskSnapshot taskSnapshot, View view) {
        openTaskForSnapshot(accessibilityService, taskSnapshot, view);
    }

    final void evaluate(String packageName) {
        TaskStateStore taskStateStore = new TaskStateStore(this);
        // Outside the restriction window the overlay is always removed, with no debounce.
        if (!taskStateStore.isRestrictionActive()) {
            this.hideOverlay();
            return;
        }
        // Events from the system UI leave the current state untouched.
        if (Objects.equals(packageName, "com.android.systemui")) {
            return;
        }
        // Own activities only count while one of them is in the foreground.
        if (Objects.equals(packageName, this.getPackageName())) {
            if (ReaderApp.foregroundActivities <= 0) {
                return;
            }
        }
        Set trustedApps = AppUtils.trustedPackages(this);
        // A null package name, as passed from onServiceConnected, gives shouldShow false.
        boolean shouldShow = packageName != null && !trustedApps.contains(packageName);
        boolean showing = this.overlay != null;
        if (shouldShow == showing) return;
        // Debounce rapid show/hide toggles.
        long uptimeMillis = SystemClock.uptimeMillis();
        // Example: a hide at 10,000 ms followed by a show request at 10,300 ms is dropped because
        // 300 < 400; the first event after 10,400 ms can act.
        if (uptimeMillis - lastToggleAt < 400L) return;
        lastToggleAt = uptimeMillis;
        if (shouldShow) {
            this.showOverlay(taskStateStore);
        } else {
            this.hideOverlay();
        }
    }

    private final void hideOverlay() {
        View view = this.overlay;
        if (view == null) {
            return;
        }
        // A failed removal is only reported; overlay is cleared either way, so a later show can
        // add a fresh view.
        try {
            WindowManager windowManager = this.windowManager;
            windowManager.removeView(view);
        } catch (Throwable throwable) {
            kotlin.ResultKt.createFailure(throwable);
        }
        this.overlay = null;
    }

    private final void openTask(boolean openReader) {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
        // context.
        this.startActivity(new Intent(this, openReader ? ReaderActivity.class : QuizActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private final void showOverlay(final TaskStateStore taskStateStore) {
        // Prevents a second overlay from being stacked on top of the first.
        if (this.overlay != null) {
            return;
        }
        // LockTaskHelper starts before the package is loaded, so it runs even when the method
        // returns early below.
        new LockTaskHelper(this, 2).start();
        DailyPackage dailyPackage = taskStateStore.loadTask();
        // Without a stored package there is nothing to send the user to, so no overlay is added.
        if (dailyPackage == null) {
            return;
        }
        final TaskSnapshot taskSnapshot = taskStateStore.getSnapshot();
        // 28 dp in pixels; at density 2.0 this is 56 px, and the middle text gets half of that
        // below it.
        int padding = (int) (28.0f * this.getResources().getDisplayMetrics().density);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setBackgroundColor(Color.rgb(247, 248, 252));
        linearLayout.addView(ReadingAccessibilityService.createOverlayText(this, "今日信息阅读尚未完成", 26.0f));
        ReadingMode readingMode = taskSnapshot.mode;
        TextView textView = ReadingAccessibilityService.createOverlayText(this, "现在已过18:00。仅保留知衡、电话、短信与紧急呼叫。\n当前模式：" + readingMode.getLabel(), 17.0f);
        textView.setPadding(0, padding, 0, padding / 2);
        linearLayout.addView(textView);
        if (readingMode == ReadingMode.STRICT) {
            int failed = taskSnapshot.failedAttempts;
            if (failed < 0) throw new IllegalArgumentException("失败次数不能为负数");
            // The failure count indexes AppUtils.failurePercents, clamped to index 4: 0 to 4
            // failures use their own entry and 5 or more reuse entry 4, while a negative count is
            // rejected before indexing.
            TextView thresholdView = ReadingAccessibilityService.createOverlayText(this, "当前答题门槛：" + AppUtils.failurePercents[failed > 4 ? 4 : failed] + "%", 18.0f);
            thresholdView.setPadding(0, 0, 0, padding);
            linearLayout.addView(thresholdView);
        }
        Button button = new Button(this);
        // Once reading is done the button offers the quiz; before that it names the package title.
        button.setText(taskSnapshot.readDone ? "\u7ee7\u7eed\u7b54\u9898" : "继续阅读 " + dailyPackage.title);
        button.setOnClickListener(new ValueClickListener(this, taskSnapshot, 0));
        linearLayout.addView(button);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.rgb(247, 248, 252));
        scrollView.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
        // Full-screen accessibility overlay window in translucent format;
        // gravity is top-start.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-1, -1, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, 0, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        Object result;
        try {
            WindowManager windowManager = this.windowManager;
            windowManager.addView(scrollView, layoutParams);
            // overlay is set only after addView succeeds, so a failed add leaves the state as not
            // showing and a later event can try again.
            this.overlay = scrollView;
            RunLogger.INSTANCE.logInfo(this, "已显示到期阅读限制层");
            result = kotlin.Unit.INSTANCE;
        }
        catch (Throwable throwable) {
            result = kotlin.ResultKt.createFailure(throwable);
        }
        Throwable throwable = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        if (throwable != null) {
            RunLogger.INSTANCE.logInfo(this, "限制层显示失败：" + throwable.getClass().getSimpleName());
        }
    }

    private static final void openTaskForSnapshot(ReadingAccessibilityService accessibilityService, TaskSnapshot taskSnapshot, View view) {
        // Opens the reader while reading is unfinished and the quiz otherwise, using the snapshot
        // captured when the overlay was built.
        accessibilityService.openTask(!taskSnapshot.readDone);
    }

    private static final TextView createOverlayText(ReadingAccessibilityService accessibilityService, String text, float size) {
        TextView textView = new TextView(accessibilityService);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(Color.rgb(25, 32, 47));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Events with no package name are dropped rather than evaluated as null.
        if (accessibilityEvent == null) return;
        CharSequence charSequence = accessibilityEvent.getPackageName();
        if (charSequence == null) return;
        String packageName = charSequence.toString();
        if (packageName == null) return;
        this.evaluate(packageName);
    }

    @Override
    public void onDestroy() {
        this.hideOverlay();
        WeakReference<ReadingAccessibilityService> reference = instance;
        if ((reference != null ? reference.get() : null) == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = new WeakReference<ReadingAccessibilityService>(this);
        this.windowManager = this.getSystemService(WindowManager.class);
        RunLogger.INSTANCE.logInfo(this, "阅读限制无障碍服务已连接");
        // Runs the restriction check right away: outside the window it hides the overlay, and a
        // null package can never trigger a show.
        this.evaluate(null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Removing the overlay on unbind means the restriction stops once the permission is turned
        // off.
        this.hideOverlay();
        RunLogger.INSTANCE.logInfo(this, "无障碍权限被关闭；非Root限制随之失效");
        return super.onUnbind(intent);
    }
}

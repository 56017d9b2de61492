/*
 * Shows a small draggable panel over other apps with the article count, today's task state and
 * accessibility status, kept running as a foreground service. onStartCommand checks the
 * draw-over-apps permission, goes foreground, builds the view once and posts the ticker once on a
 * main-looper handler, and updateText fills in the status line. A tap on the panel opens
 * MainActivity and a drag moves it. onDestroy removes the ticker callbacks and the window, and
 * failures while showing the window are logged through RunLogger and stop the service.
 */
package com.synenex.reader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class StatusOverlayService extends Service {

    public static final OverlayLauncher Companion = new OverlayLauncher();
    private static final String channelId = "overlay_status";
    /**
     * Notification id 44 differs from the 42 used in LocalJobsNotifier, so the two ongoing
     * notifications do not replace each other.
     */
    private static final int notificationId = 44;

    final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private View view;
    private TextView titleView;
    private TextView statusView;
    /**
     * Holds the text last written to statusView, so updateText can skip setText when nothing has
     * changed.
     */
    private String lastStatus;
    /**
     * Ensures the ticker is posted only once, even though onStartCommand runs again for every
     * start request.
     */
    private boolean tickerStarted;
    /**
     * Uptime in milliseconds of the last window-layout push during a drag, used to limit how often
     * updateViewLayout runs.
     */
    private long lastDragUpdate;
    private final StatusOverlayRefresher ticker = new StatusOverlayRefresher(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // TYPE_APPLICATION_OVERLAY windows need this permission. Without it the saved enabled flag
        // is cleared, the service stops, and START_NOT_STICKY keeps the system from recreating it.
        if (!Settings.canDrawOverlays(this)) {
            RunLogger.INSTANCE.logInfo(this, "悬浮窗未开启：系统尚未授予显示在其他应用上层权限");
            getSharedPreferences("overlay_prefs", 0).edit().putBoolean("enabled", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Going foreground comes before the view is built, so the service already has its ongoing
        // notification while the window is being added.
        startForeground(notificationId, buildNotification());
        // The view is only built when none exists, so a repeated start does not add a second
        // panel.
        if (view == null) createView();
        if (!tickerStarted) {
            handler.post(ticker);
            tickerStarted = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed. The checks
        // above then run again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so the ticker is not left posted on the main handler after
        // the window is gone.
        handler.removeCallbacks(ticker);
        if (view != null) {
            try {
                WindowManager manager = windowManager;
                if (manager != null) manager.removeView(view);
            } catch (Throwable t) {
                kotlin.ResultKt.createFailure(t);
            }
        }
        // view is reset even if removeView threw, so a later createView is not blocked by a stale
        // reference.
        view = null;
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel. IMPORTANCE_MIN keeps
        // this notification as quiet as possible.
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, "知衡悬浮窗", NotificationManager.IMPORTANCE_MIN));
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes an existing intent that uses request code 44.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle("知衡悬浮窗运行中")
                .setContentText("显示今日任务状态；在设置中可关闭")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private void createView() {
        windowManager = getSystemService(WindowManager.class);

        // Dp values are converted to pixels by multiplying by density. For example, at density
        // 2.75 the padding is 38 by 27 px and the start position is x 55, y 440.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(14 * density);
        // An alpha of 230 out of 255 makes the background about 90 percent opaque.
        background.setColor(Color.argb(230, 28, 36, 52));
        root.setBackground(background);

        int horizontalPadding = (int) (14 * density);
        int verticalPadding = (int) (10 * density);
        root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        titleView = new TextView(this);
        titleView.setText("知衡 · 今日任务");
        titleView.setTextSize(13);
        titleView.setTextColor(Color.WHITE);

        statusView = new TextView(this);
        statusView.setTextSize(12);
        statusView.setTextColor(Color.rgb(210, 222, 245));

        root.addView(titleView);
        root.addView(statusView);

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and FLAG_NOT_TOUCH_MODAL
        // lets touches outside the panel pass to the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // With TOP and START gravity, params.x and params.y are offsets from the top-left corner,
        // so the drag code can add raw deltas to them directly.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = (int) (20 * density);
        params.y = (int) (160 * density);

        // The anonymous listener can only capture effectively final locals, so Ref holders keep
        // per-gesture state across touch events.
        final Ref.FloatRef downTouchX = new Ref.FloatRef();
        final Ref.FloatRef downTouchY = new Ref.FloatRef();
        final Ref.IntRef downWindowX = new Ref.IntRef();
        final Ref.IntRef downWindowY = new Ref.IntRef();
        final Ref.BooleanRef isDragging = new Ref.BooleanRef();
        final StatusOverlayService service = StatusOverlayService.this;

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // The raw screen coordinates and the window position are recorded at
                    // touch-down. Returning true is needed to receive the later MOVE and UP events
                    // of this gesture.
                    case MotionEvent.ACTION_DOWN:
                        downTouchX.element = event.getRawX();
                        downTouchY.element = event.getRawY();
                        downWindowX.element = params.x;
                        downWindowY.element = params.y;
                        isDragging.element = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = event.getRawX() - downTouchX.element;
                        float dy = event.getRawY() - downTouchY.element;
                        // A drag starts once the squared distance passes 100, that is, more than
                        // 10 px. dx 6 and dy 8 give exactly 100 and still count as a tap, while dx
                        // 8 and dy 7 give 113 and start a drag, which lasts until the next DOWN.
                        if (!isDragging.element && dx * dx + dy * dy > 100) isDragging.element = true;
                        if (isDragging.element) {
                            params.x = downWindowX.element + (int) dx;
                            params.y = downWindowY.element + (int) dy;

                            // 拖动时限制窗口位置刷新频率
                            long now = SystemClock.uptimeMillis();
                            // params follows every move, but the layout is pushed at most once per
                            // 50 ms, and only then is lastDragUpdate advanced.
                            if (now - lastDragUpdate >= 50) {
                                try {
                                    WindowManager manager = windowManager;
                                    if (manager != null) manager.updateViewLayout(root, params);
                                } catch (Throwable t) {
                                    kotlin.ResultKt.createFailure(t);
                                }
                                lastDragUpdate = now;
                            }
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        // Only a gesture that never crossed the drag threshold counts as a tap.
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a Service context.
                        if (!isDragging.element) {
                            service.startActivity(new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            // A drag ends where the finger lifts, which the 50 ms limit may not have pushed.
                            try {
                                WindowManager manager = windowManager;
                                if (manager != null) manager.updateViewLayout(root, params);
                            } catch (Throwable t) {
                                kotlin.ResultKt.createFailure(t);
                            }
                        }
                        return true;
                    // Returning false for other actions, such as cancel, leaves them unhandled.
                    default:
                        return false;
                }
            }
        });

        Object result;
        try {
            WindowManager manager = windowManager;
            if (manager != null) manager.addView(root, params);
            // view is assigned only if addView did not throw. A null manager skips addView yet
            // still sets view, so onStartCommand will not try createView again.
            view = root;
            RunLogger.INSTANCE.logInfo(this, "今日状态悬浮窗已显示");
            result = Unit.INSTANCE;
        } catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }

        Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
        // On failure the throwable's simple class name and message, or an empty string when the
        // message is null, are logged before the service stops itself.
        if (failure != null) {
            RunLogger.INSTANCE.logInfo(this, "悬浮窗显示失败：" + failure.getClass().getSimpleName() + " " + (failure.getMessage() == null ? "" : failure.getMessage()));
            stopSelf();
        }
    }

    @SuppressLint("SetTextI18n")
    final void updateText() {
        Object result;
        try {
            TaskSnapshot snapshot = new TaskStateStore(this).getSnapshot();
            int articleCount = SynenexDatabase.Companion.getInstance(this).articles().count();
            // The checks run in priority order: no package, then completed, then read done. For
            // example, packageAvailable true, completed false and readDone true gives 待答题.
            String taskStatus = !snapshot.packageAvailable
                    ? "今日内容未生成"
                    : snapshot.completed
                            ? "今日任务已完成"
                            : snapshot.readDone
                                    ? "待答题"
                                    : "待阅读（18:00前）";
            boolean accessibilityEnabled = ReaderAlerts.isAccessibilityServiceEnabled(this);
            String accessibilityStatus = accessibilityEnabled ? "正常" : "已关闭·点设置恢复";
            String content = "文章" + articleCount + "｜" + taskStatus + "\n无障碍" + accessibilityStatus;
            // Comparing against lastStatus avoids redundant setText calls on each refresh. The
            // first call always writes, because lastStatus starts as null.
            if (!Intrinsics.areEqual(content, lastStatus)) {
                TextView status = statusView;
                if (status != null) status.setText(content);
                lastStatus = content;
            }
            // The accessibility check runs on every call, whether or not the displayed text
            // changed.
            ReaderAlerts.accessWatch.checkAccessibilityState(this, "悬浮窗周期检测");
            result = Unit.INSTANCE;
        } catch (Throwable t) {
            result = kotlin.ResultKt.createFailure(t);
        }
        // If any step above threw, the status line shows 状态读取失败, and lastStatus is cleared so
        // the next good refresh writes its text again.
        if (result instanceof kotlin.Result.Failure) {
            TextView status = statusView;
            if (status != null) status.setText("状态读取失败");
            lastStatus = null;
        }
    }
}

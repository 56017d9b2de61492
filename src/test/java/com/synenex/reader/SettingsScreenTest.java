/*
 * Tests SettingsActivity by clicking its controls and then reading SharedPreferences, toasts,
 * dialogs, started services and activities, WorkManager and AlarmManager. Because some buttons
 * have empty labels, the helpers find controls by label, by the next button in screen order, by
 * position from the end, or by the view added after a given one. The document picker is answered
 * with pick, which turns a local file into the activity result. The tests cover identity, reading
 * choices, wallpaper import, re-registering background work, the monitor and overlay switches,
 * quiz mode, package import and export, and diagnostics.
 */
package com.synenex.reader;

import static com.synenex.reader.ReaderQuizTest.button;
import static com.synenex.reader.ReaderQuizTest.pack;
import static com.synenex.reader.ReaderQuizTest.texts;
import static com.synenex.reader.ReaderQuizTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The "我的" settings screen (issue 11), started as the nav bar starts it. */
@RunWith(WorkTestSupport.Runner.class)
public class SettingsScreenTest {
    /**
     * Today's date in Shanghai, matching the date the task store treats as today.
     */
    private static final String TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
    private Application app;
    private TaskStateStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These statics are reset so each test starts without a database instance or source setup
        // left over from an earlier test.
        SynenexDatabase.instance = null;
        BuiltinSources.initialized = false;
        store = new TaskStateStore(app);
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Buttons in screen order (some labels are empty, so those are found by position). */
    private static List<Button> buttons(Activity activity) {
        List<Button> out = new ArrayList<>();
        // RadioButton and CheckBox also extend Button, so CompoundButton is excluded to keep only
        // push buttons.
        for (View v : views(activity)) if (v instanceof Button && !(v instanceof CompoundButton)) out.add((Button) v);
        return out;
    }

    private static Button after(Activity activity, String label) {
        List<Button> all = buttons(activity);
        return all.get(all.indexOf(button(activity, label)) + 1);
    }

    /**
     * Counts from the end: 1 is the last button, 2 the one before it.
     */
    private static Button fromEnd(Activity activity, int n) {
        List<Button> all = buttons(activity);
        return all.get(all.size() - n);
    }

    /** The view the screen added right after the given one. */
    private static View next(View view) {
        ViewGroup column = (ViewGroup) view.getParent();
        // Relies on the screen adding the related control as the next child in the same parent.
        return column.getChildAt(column.indexOfChild(view) + 1);
    }

    private static RadioButton radio(Activity activity, String label) {
        for (View v : views(activity)) if (v instanceof RadioButton && label.contentEquals(((RadioButton) v).getText())) return (RadioButton) v;
        throw new AssertionError("no choice " + label);
    }

    private String ident() {
        return app.getSharedPreferences("identity_prefs", 0).getString("identity", null);
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Answers the document picker the screen just opened with the given file. */
    private static void pick(Activity activity, File file) {
        // Takes the picker intent the click just started and answers it with the file's Uri, as
        // the system would after a selection.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void identityFromTheListOrCustomTrimmedCutAndBlankMeansStudent() {
        SettingsActivity activity = start();
        button(activity, "选择 / 修改我的身份").performClick();
        // Item 2 of the occupation list is 公务员/事业单位.
        dialog().clickOnItem(2);
        assertEquals("公务员/事业单位", ident());
        assertTrue(texts(activity).contains("公务员/事业单位"));

        // A 40-character name with spaces around it is trimmed and then cut to 30 characters, and
        // a blank entry falls back to 学生.
        String[][] cases = {{"  " + "长".repeat(40) + "  ", "长".repeat(30)}, {"   ", "学生"}};
        for (String[] c : cases) {
            button(activity, "选择 / 修改我的身份").performClick();
            // The last list item opens the free-text dialog.
            dialog().clickOnItem(IdentityStore.occupations.size() - 1);
            AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(custom).getView()).setText(c[0]);
            custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The looper is idled so work posted after the click is stored before the identity is
            // read.
            ShadowLooper.idleMainLooper();
            assertEquals(c[1], ident());
        }
    }

    @Test
    public void readingChoicesAreStoredAndShownChecked() {
        SettingsActivity activity = start();
        radio(activity, "左右翻页（按章节分页）").performClick();
        assertEquals(ReadingPreferences.Mode.PAGE, ReadingPrefs.getReadingMode(app));
        // The font-scale group is the view after the reading-mode group; its third choice stores
        // 1.22.
        ViewGroup scales = (ViewGroup) next((View) radio(activity, "上下滚动").getParent());
        scales.getChildAt(2).performClick();
        assertEquals(1.22f, app.getSharedPreferences("reading_prefs", 0).getFloat("font_scale", 0), 0.001f);

        // Each of these labels is the third choice in its group, which is why index 2 of each enum
        // is expected.
        for (String label : new String[]{"透明底", "浅色文字", "宽松"}) radio(activity, label).performClick();
        assertEquals(ReadingPreferences.CardStyle.values()[2], ReadingPrefs.getCardStyle(app));
        assertEquals(ReadingPreferences.TextStyle.values()[2], ReadingPrefs.getTextStyle(app));
        assertEquals(ReadingPreferences.MarginProfile.values()[2], ReadingPrefs.getMarginProfile(app));
        // A fresh screen must load the saved choices and show them checked.
        activity = start();
        for (String label : new String[]{"左右翻页（按章节分页）", "透明底", "浅色文字", "宽松"}) assertTrue(label, radio(activity, label).isChecked());
        assertFalse(radio(activity, "标准").isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperPickerOffersCustomOnlyAfterAnImportScaledTo1600() throws Exception {
        SettingsActivity activity = start();
        // The wallpaper button shows the current wallpaper's name, and before any import the
        // picker lists four choices.
        button(activity, "米色纸纹").performClick();
        assertEquals(4, dialog().getItems().length);
        dialog().clickOnItem(3);
        assertEquals("night", ReadingPrefs.getWallpaperId(app));
        button(activity, "墨绿夜色").performClick();

        File image = new File(app.getCacheDir(), "photo.png");
        // 4000×2000 scales to 1600×800: the long side becomes 1600 and the 2:1 ratio is kept.
        Bitmap big = Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        button(activity, "导入自定义壁纸（本机图片，不上传）").performClick();
        pick(activity, image);
        assertEquals("壁纸已导入并应用", ShadowToast.getTextOfLatestToast());
        assertEquals("custom", ReadingPrefs.getWallpaperId(app));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ReadingPrefs.customWallpaperFile(app).getPath(), bounds);
        assertEquals(1600, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
        button(activity, "自定义导入").performClick();
        // After an import the picker gains a fifth, custom choice.
        assertEquals(5, dialog().getItems().length);
    }

    @Test
    public void reRegisteringRestoresThePeriodicJobs() throws Exception {
        SettingsActivity activity = start();
        WorkManager work = WorkManager.getInstance(app);
        String[] names = {"hourly-local-collection", "access-watch"};
        // Waits until each cancellation finishes, so the jobs are really gone before the button is
        // pressed.
        for (String name : names) work.cancelUniqueWork(name).getResult().get();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // This PendingIntent matches the registered 18:00 alarm by request code and target, so
        // cancel removes that alarm.
        alarms.cancel(PendingIntent.getBroadcast(app, 1800, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        button(activity, "重新登记后台任务").performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> shadowOf(a.operation).getRequestCode() == 1800
                && AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        assertEquals("小时采集、07:30生成、08:00检查、18点限制和无障碍看门狗已重新登记", ShadowToast.getTextOfLatestToast());
        // WorkManager runs enqueue and status queries in order on its one task thread.
        for (String name : names) {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
            // The last WorkInfo is the newest entry under the name, and it must not be the
            // cancelled one.
            assertNotEquals(name, WorkInfo.State.CANCELLED, infos.get(infos.size() - 1).getState());
        }
    }

    @Test
    public void monitorNotificationStartsAndStops() {
        SettingsActivity activity = start();
        button(activity, "开启常驻状态通知").performClick();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The stop button sits right after the start button and has no label to look up.
        after(activity, "开启常驻状态通知").performClick();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void overlayNeedsThePermissionAndCanBeSwitchedOff() {
        SettingsActivity activity = start();
        button(activity, "开启今日状态悬浮窗").performClick();
        // Without overlay permission the screen only shows a hint, opens the permission page and
        // leaves the overlay off.
        assertEquals("请先在系统页面允许知衡“显示在其他应用上层”，返回后再点开启", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(OverlayLauncher.isOverlayEnabled(app));

        ShadowSettings.setCanDrawOverlays(true);
        activity = start();
        button(activity, "开启今日状态悬浮窗").performClick();
        assertTrue(OverlayLauncher.isOverlayEnabled(app));
        assertEquals(StatusOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        after(activity, "开启今日状态悬浮窗").performClick();
        assertFalse(OverlayLauncher.isOverlayEnabled(app));
        assertEquals(StatusOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void quizModeIsSavedAndAppliesFromTheNextPackage() throws Exception {
        // A package saved under the default configuration is locked to STANDARD.
        store.saveTask(pack(TODAY, 15).toString());
        assertEquals(ReadingMode.STANDARD, store.resolveMode());
        SettingsActivity activity = start();
        RadioButton strict = radio(activity, ReadingMode.STRICT.getLabel());
        strict.performClick();
        // The save button is the view added right after the mode group.
        next((View) strict.getParent()).performClick();
        assertEquals("已保存；已锁定模式当天不变", ShadowToast.getTextOfLatestToast());
        assertEquals(ReadingMode.STRICT, store.getConfiguredMode());
        // The new setting is stored, but today's already saved package keeps the mode it was
        // locked with.
        assertEquals(ReadingMode.STANDARD, store.resolveMode());
        store.saveTask(pack(TODAY, 12).toString());
        // Saving another package picks up the configured STRICT mode.
        assertEquals(ReadingMode.STRICT, store.resolveMode());
    }

    @Test
    public void exportWritesThePackageAndImportSavesOneUnlessTodayIsDone() throws Exception {
        // Yesterday's package: the restriction (today's package after 18:00) does not block the import.
        DailyPackage saved = store.saveTask(pack(LocalDate.parse(TODAY).minusDays(1).toString(), 15).toString());
        SettingsActivity activity = start();
        File exported = new File(app.getCacheDir(), "export.json");
        // The package button is third from the end. Its dialog lists import as item 0 and export
        // as item 1.
        fromEnd(activity, 3).performClick();
        dialog().clickOnItem(1);
        pick(activity, exported);
        assertEquals("内容包已导出", ShadowToast.getTextOfLatestToast());
        // The exported file holds exactly the saved package's JSON.
        assertEquals(saved.toJson().toString(), new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));

        File incoming = new File(app.getCacheDir(), "import.json");
        Files.write(incoming.toPath(), pack(TODAY, 10).toString().getBytes(StandardCharsets.UTF_8));
        fromEnd(activity, 3).performClick();
        dialog().clickOnItem(0);
        pick(activity, incoming);
        // A successful import shows an empty toast, and the saved package now has the imported 10
        // questions.
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertEquals(10, store.loadTask().questions.size());

        // Once today's task is complete, imports are refused and the stored package stays
        // unchanged.
        store.markTaskComplete();
        Files.write(incoming.toPath(), pack(TODAY, 8).toString().getBytes(StandardCharsets.UTF_8));
        fromEnd(activity, 3).performClick();
        dialog().clickOnItem(0);
        pick(activity, incoming);
        assertEquals("限制期间或今日完成后不能更换内容包", ShadowToast.getTextOfLatestToast());
        assertEquals(10, store.loadTask().questions.size());
    }

    @Test
    public void diagnosticsListTheRealStateAndAreLoggedAndLogsOpen() {
        SettingsActivity activity = start();
        // Diagnostics is the second-to-last button and the logs screen the last.
        fromEnd(activity, 2).performClick();
        String message = dialog().getMessage().toString();
        for (String line : new String[]{"○ 内容包：尚未生成", "✓ 30组题数×门槛向上取整：通过", "○ 本地数据：0篇文章｜启用0",
                "○ 预算：每日", "○ 生成执行：尚未执行", "✓ 来源错误：无记录", "○ Device Owner：未激活（主力机可忽略）"}) {
            assertTrue(line, message.contains(line));
        }
        // The same report is written to the run log with its lines joined without separators, so
        // two items appear side by side.
        assertTrue(RunLogger.INSTANCE.readLogs(app).stream().anyMatch(l -> l.contains("○ 内容包：尚未生成○ 任务日期")));

        fromEnd(activity, 1).performClick();
        assertEquals(LogsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Exercises the sources, content library and run log screens with Robolectric. setUp writes three
 * small text files, serves them through the FeedServer stub, and points HttpsURLConnection's
 * default socket factory at the stub's client factory so the screens' feed fetches reach it.
 * tearDown restores the previous factory and closes the server. Tests insert SourceEntity rows
 * straight into the database, click views found by their text, and check both the stored rows and
 * the redrawn screen. Background work is waited for with await(), which polls while draining the
 * main looper.
 */
package com.synenex.reader;

import static com.synenex.reader.ReaderQuizTest.button;
import static com.synenex.reader.ReaderQuizTest.texts;
import static com.synenex.reader.ReaderQuizTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.feed.FeedServer;

/** Sources, content library and run log screens (issue 10); custom feeds are served by the feed stub. */
@RunWith(WorkTestSupport.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the feed stub; Conscrypt first fails with it
public class LibraryScreensTest {
    private Application app;
    private FeedServer server;
    private SSLSocketFactory defaultFactory;
    private SynenexDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("feed-texts").toFile();
        List<Path> files = new ArrayList<>();
        // Three article files; the rss.xml tests expect three parsed items.
        for (String name : new String[]{"one", "two", "three"}) {
            Path file = new File(dir, name + ".txt").toPath();
            Files.write(file, ("Title " + name + "\nThe body of article " + name + " tells what happened today.\n").getBytes(StandardCharsets.UTF_8));
            files.add(file);
        }
        server = new FeedServer(files);
        // The previous factory is kept so tearDown can restore it; otherwise HTTPS connections in
        // later tests would still go through the stub's factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        db = SynenexDatabase.Companion.getInstance(app);
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.close();
    }

    /**
     * Polls up to 300 times with a 50 ms sleep, about 15 seconds in all, idling the main looper
     * each round so results posted from background threads reach the views. It then asserts the
     * condition, failing the test if it never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A source card is found through its Switch, whose text is the source name, and the Switch's
     * parent is taken as the card; null once no card carries that name, which the delete test
     * relies on.
     */
    private static ViewGroup cardOf(Activity activity, String name) {
        for (View v : views(activity)) if (v instanceof Switch && name.contentEquals(((Switch) v).getText())) return (ViewGroup) v.getParent();
        return null;
    }

    /**
     * Returns the first direct TextView child, buttons included, whose text starts with the label;
     * a prefix match is used because result lines append counts or errors after a fixed start.
     */
    private static View child(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return v;
        }
        return null;
    }

    /**
     * Linear scan over all rows; null means the source is gone.
     */
    private SourceEntity source(String id) {
        for (SourceEntity s : db.sources().all()) if (s.getId().equals(id)) return s;
        return null;
    }

    /**
     * Builds an enabled source of kind feed with a 3600 interval and empty extra fields. The
     * subfield becomes the group heading on the sources screen, and builtIn decides whether a
     * delete button is offered.
     */
    private void insert(String id, String name, String url, String topic, String subfield, boolean builtIn) {
        db.sources().insert(new SourceEntity(id, name, url, "feed", topic, "unknown", true, builtIn, 3600, "", "", "", "", "", "", subfield));
    }

    /**
     * The expected count comes from the database because it holds other sources besides the rows
     * this test inserts.
     */
    private int topicCount(String topic) {
        int n = 0;
        for (SourceEntity s : db.sources().all()) if (s.getTopic().equals(topic)) n++;
        return n;
    }

    @Test
    public void sourcesScreenSavesTopicsGroupsTogglesAndDeletes() {
        insert("custom-1", "Feed One", server.url("/rss.xml"), "economy", "测试组", false);
        insert("custom-2", "Feed Two", server.url("/missing.xml"), "economy", "测试组", false);
        insert("fixed-1", "Fixed One", server.url("/atom.xml"), "ai", "测试内置", true);
        SourcesActivity screen = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        String text = texts(screen);
        assertTrue(text.contains("【经济 · 金融 · 国际局势】" + topicCount("economy") + "个来源"));
        assertTrue(text.contains("▸ 测试组（2源，启用2）") && text.contains("▸ 测试内置（1源，启用1）"));

        // Clicking the energy topic switch turns off that topic only; ai stays enabled.
        for (View v : views(screen)) if (v instanceof Switch && "能源进入摘要".contentEquals(((Switch) v).getText())) v.performClick();
        assertFalse(TopicPreferences.isTopicEnabled(app, "energy"));
        assertTrue(TopicPreferences.isTopicEnabled(app, "ai"));

        // The group row is found through its heading, and the row's full-stop and full-start
        // buttons update every source in the group. The heading is looked up again after the stop
        // because its enabled count changes from 2 to 0.
        ViewGroup row = (ViewGroup) ReaderQuizTest.textView(screen, "▸ 测试组（2源，启用2）").getParent();
        child(row, "全停").performClick();
        assertFalse(source("custom-1").getEnabled() || source("custom-2").getEnabled());
        assertTrue(texts(screen).contains("▸ 测试组（2源，启用0）"));
        row = (ViewGroup) ReaderQuizTest.textView(screen, "▸ 测试组（2源，启用0）").getParent();
        child(row, "全启").performClick();
        assertTrue(source("custom-1").getEnabled() && source("custom-2").getEnabled());

        // The card's first child is its Switch; clicking it toggles just that source.
        cardOf(screen, "Feed One").getChildAt(0).performClick();
        assertFalse(source("custom-1").getEnabled());
        assertTrue(source("custom-2").getEnabled());

        // Only custom sources offer deletion; deleting removes both the row and the card.
        assertNull(child(cardOf(screen, "Fixed One"), "删除自定义来源"));
        child(cardOf(screen, "Feed Two"), "删除自定义来源").performClick();
        assertNull(source("custom-2"));
        assertNull(cardOf(screen, "Feed Two"));
    }

    @Test
    public void testingASourceReportsTheCountOrTheErrorOnItsCard() throws Exception {
        insert("custom-1", "Feed One", server.url("/rss.xml"), "auto", "", false);
        insert("custom-2", "Feed Two", server.url("/missing.xml"), "auto", "", false);
        SourcesActivity screen = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        ViewGroup good = cardOf(screen, "Feed One");
        ViewGroup bad = cardOf(screen, "Feed Two");
        // Both tests run at once, and await waits until each card shows its result line. The good
        // feed reports three items, and the missing path shows the server's 404 in the error.
        child(good, "测试此来源").performClick();
        child(bad, "测试此来源").performClick();
        await(() -> child(good, "测试成功") != null && child(bad, "测试失败") != null);
        assertEquals("测试成功，解析到3条内容", ((TextView) child(good, "测试成功")).getText().toString());
        assertTrue(((TextView) child(bad, "测试失败")).getText().toString().contains("HTTP 404"));
    }

    @Test
    public void addingACustomSourceNeedsANameAndHttpsAndAWorkingFeed() throws Exception {
        SourcesActivity screen = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        List<EditText> fields = new ArrayList<>();
        for (View v : views(screen)) if (v instanceof EditText) fields.add((EditText) v);
        button(screen, "测试并添加来源").performClick();
        assertEquals("请填写名称和HTTPS订阅地址", ShadowToast.getTextOfLatestToast());
        fields.get(0).setText("My Feed");
        fields.get(1).setText(server.url("/rss.xml").replace("https://", "http://"));
        button(screen, "测试并添加来源").performClick();
        assertEquals("请填写名称和HTTPS订阅地址", ShadowToast.getTextOfLatestToast());

        // A feed that fails to load adds no row; a working one adds exactly one row and a card,
        // with the parsed count in the toast.
        int before = db.sources().all().size();
        fields.get(1).setText(server.url("/missing.xml"));
        button(screen, "测试并添加来源").performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("未添加"));
        assertEquals(before, db.sources().all().size());

        fields.get(1).setText(server.url("/rss.xml"));
        button(screen, "测试并添加来源").performClick();
        await(() -> "已添加，解析到3条内容".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, db.sources().all().size());
        assertTrue(cardOf(screen, "My Feed") != null);
    }

    @Test
    public void libraryListsArchivesNewestFirstSkipsBrokenOnesAndOpensTheReader() throws Exception {
        // With no archive folder yet, the library shows its empty message.
        assertTrue(texts(Robolectric.buildActivity(HistoryActivity.class).setup().get()).contains("还没有历史内容包"));
        // Archives are JSON files in package_history, named by date. broken.json cannot be parsed
        // and is left out, so two archives are counted. The newest date is listed first, and the
        // producer field phone-local-trial marks an archive as a trial rather than a formal run.
        File dir = new File(app.getFilesDir(), "package_history");
        dir.mkdirs();
        Files.write(new File(dir, "2026-01-01.json").toPath(), ReaderQuizTest.pack("2026-01-01", 10).put("producer", "phone-local-trial").toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "2026-01-02.json").toPath(), ReaderQuizTest.pack("2026-01-02", 12).toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "broken.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        String text = texts(screen);
        assertTrue(text.contains("共2份留档"));
        assertTrue(text.indexOf("Digest 2026-01-02") < text.indexOf("Digest 2026-01-01"));
        assertTrue(text.contains("手机正式生成｜3000字符｜12道有效题") && text.contains("手机试跑（非正式摘要）｜3000字符｜10道有效题"));
        // The first read button belongs to the newest archive, so the reader receives
        // 2026-01-02.json as history_file.
        button(screen, "阅读这份内容").performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2026-01-02.json", intent.getStringExtra("history_file"));
    }

    @Test
    public void runLogShowsFiltersCopiesExportsSharesAndClears() throws Exception {
        // One line at each level, written through RunLogger; the header count must equal what
        // readLogs returns.
        RunLogger.INSTANCE.logInfo(app, "info-line");
        RunLogger.INSTANCE.logWarn(app, "测试", "warn-line", Collections.emptyMap());
        RunLogger.logError(app, "测试", "error-line", null, Collections.emptyMap());
        int lines = RunLogger.INSTANCE.readLogs(app).size();
        LogsActivity screen = Robolectric.buildActivity(LogsActivity.class).setup().get();
        String text = texts(screen);
        assertTrue(text.contains("当前" + lines + "条｜占用0KB") && text.contains("info-line"));
        // The warnings-and-errors filter drops the info line from the list.
        button(screen, "只看警告与错误").performClick();
        text = texts(screen);
        assertTrue(text.contains("warn-line") && text.contains("error-line") && !text.contains("info-line"));

        button(screen, "复制全文").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("日志条数：") && copied.contains("info-line") && copied.contains("error-line"));

        // Export opens the system document picker; registering an output stream for the chosen
        // URI, then delivering the result, makes the activity's write land in the byte buffer.
        button(screen, "导出为文件").performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri target = Uri.parse("content://documents/run.log");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(written.toString("UTF-8").contains("error-line"));

        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does. Its stream
        // URI uses the logs provider authority, and the shared file is written to logs/export.log
        // first.
        button(screen, "分享日志文件").performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.synenex.reader.logs", shared.getAuthority());
        File exported = new File(app.getFilesDir(), "logs/export.log");
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("warn-line"));

        // Clearing asks for confirmation; only after the positive button and a looper pass are the
        // logs empty and the empty message shown.
        button(screen, "清空日志").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RunLogger.INSTANCE.readLogs(app).isEmpty());
        assertTrue(texts(screen).contains("暂无运行记录"));
    }
}

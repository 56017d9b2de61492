/*
 * Checks content-package parsing in AppUtils.parseContentPack and the per-package state kept by
 * TaskStateStore. The pack helper builds a valid schema-2 package, and each test alters one part
 * of it to reach a rule. Those rules cover version and field checks, and the atomic write, archive
 * copy and cached reload of daily_package.json. They also cover a task key made of task date and
 * content digest, to which completion, the failure count and the reading mode are bound, and the
 * 18:00 Shanghai restriction window. State lives in the files directory and in the task_state
 * preferences, which tests read and seed directly.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Content package and task state (issue 5): AppUtils.parseContentPack and TaskStateStore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no ReaderApp: nothing here needs its scheduling
public class TaskStateTest {
    /**
     * Today's date in the Shanghai zone in ISO form, so packages built with it count as today's
     * task whatever the machine's own zone.
     */
    private static final String TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
    private Application app;
    private TaskStateStore store;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new TaskStateStore(app);
        prefs = app.getSharedPreferences("task_state", 0);
    }

    /** A valid schema-2 package: one section, ten questions. */
    static JSONObject pack(String taskDate, String title) throws Exception {
        JSONObject citation = new JSONObject().put("article_id", "a1").put("title", "T").put("url", "https://example.org/1").put("source", "S").put("evidence_quote", "quote");
        JSONObject section = new JSONObject().put("id", "s1").put("title", "Economy").put("body", "Body text").put("citations", new JSONArray().put(citation));
        JSONArray questions = new JSONArray();
        // Every question passes each rule: four distinct options, a correct_index from 0 to 3
        // through i % 4, section s1, a source URL and an evidence quote.
        for (int i = 0; i < 10; i++) {
            questions.put(new JSONObject().put("id", "q" + i).put("prompt", "Question " + i).put("options", new JSONArray(Arrays.asList("A", "B", "C", "D")))
                    .put("correct_index", i % 4).put("explanation", "because").put("section_id", "s1").put("source_url", "https://example.org/1").put("evidence_quote", "quote"));
        }
        // date and task_date carry the same value; the producer "a b/c" appears later in a changed
        // form in the archive file name.
        return new JSONObject().put("schema_version", 2).put("date", taskDate).put("task_date", taskDate).put("generated_at", "2026-01-01T10:00:00+08:00")
                .put("title", title).put("summary_char_count", 1200).put("producer", "a b/c").put("sections", new JSONArray().put(section)).put("questions", questions);
    }

    /**
     * Returns the message of whatever parseContentPack throws; if the package is accepted, fail
     * stops the test and the null return is never reached.
     */
    private static String rejection(JSONObject json) {
        try {
            AppUtils.parseContentPack(json.toString());
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("accepted: " + json);
        return null;
    }

    @Test
    public void parseContentPackChecksVersionAndEveryRule() throws Exception {
        DailyPackage v2 = AppUtils.parseContentPack(pack(TODAY, "T").toString());
        assertEquals(10, v2.questions.size());
        assertEquals("a b/c", v2.producer);
        // A schema-1 package without producer parses with producer "legacy", while version 3 is
        // refused.
        JSONObject v1 = pack(TODAY, "T").put("schema_version", 1);
        v1.remove("producer");
        assertEquals("legacy", AppUtils.parseContentPack(v1.toString()).producer);
        assertEquals("不支持的内容包版本", rejection(pack(TODAY, "T").put("schema_version", 3)));

        // Both date errors are reported together, joined by a full-width semicolon, with the date
        // message first.
        JSONObject bad = pack("2026-1-01", "T").put("task_date", "today");
        assertEquals("内容日期格式错误；任务日期格式错误", rejection(bad));
        assertEquals("摘要章节为空", rejection(pack(TODAY, "T").put("sections", new JSONArray())));
        // Removing one question leaves nine, below the ten the parser requires.
        JSONObject nine = pack(TODAY, "T");
        nine.getJSONArray("questions").remove(9);
        assertEquals("有效题库不足10题", rejection(nine));

        // Seven faults in one package: the parser checks every question and joins all messages
        // rather than stopping at the first. Numbers count from 1, so index 2 is reported as
        // question 3. The duplicate id comes first without a number. A repeated option and a
        // three-option list fail the same rule, indices 4 and -1 are out of range, and a blank
        // quote or an empty URL fails the evidence rule.
        JSONObject q = pack(TODAY, "T");
        JSONArray qs = q.getJSONArray("questions");
        qs.getJSONObject(1).put("id", "q0");
        qs.getJSONObject(2).put("options", new JSONArray(Arrays.asList("A", "A", "C", "D")));
        qs.getJSONObject(3).put("options", new JSONArray(Arrays.asList("A", "B", "C")));
        qs.getJSONObject(4).put("correct_index", 4);
        qs.getJSONObject(5).put("correct_index", -1);
        qs.getJSONObject(6).put("evidence_quote", " ");
        qs.getJSONObject(7).put("source_url", "");
        assertEquals("题目ID重复；第3题不是四个不同选项；第4题不是四个不同选项；第5题答案索引越界；第6题答案索引越界；第7题缺少证据或原文链接；第8题缺少证据或原文链接", rejection(q));
    }

    @Test
    public void saveTaskWritesAtomicallyArchivesAndLoadTaskRereadsOnlyOnChange() throws Exception {
        // saveTask returns the parsed package, and the file holds exactly its toJson text rather
        // than the input string.
        DailyPackage saved = store.saveTask(pack(TODAY, "First").toString());
        File file = new File(app.getFilesDir(), "daily_package.json");
        assertEquals(saved.toJson().toString(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The .new file used during the write does not remain afterwards.
        assertFalse(new File(app.getFilesDir(), "daily_package.json.new").exists());
        // Archive name: task date, then the producer with its space and slash turned into
        // underscores, then the first 8 characters of the content digest and ".json".
        File archived = new File(new File(app.getFilesDir(), "package_history"), TODAY + "_a_b_c_" + saved.contentDigest().substring(0, 8) + ".json");
        assertTrue(archived.getPath(), archived.exists());
        assertEquals(saved.toJson().toString(), new String(Files.readAllBytes(archived.toPath()), StandardCharsets.UTF_8));

        // unchanged file: the cached package is reused
        assertSame(saved, store.loadTask());
        // A new store has no cache, so it reads the file and gets an equal package.
        assertEquals(saved, new TaskStateStore(app).loadTask());

        // invalid content throws before the file is touched
        try {
            // An empty sections array is rejected with IllegalArgumentException, and the cached
            // instance is still returned afterwards.
            store.saveTask(pack(TODAY, "T").put("sections", new JSONArray()).toString());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertSame(saved, store.loadTask());

        // a file changed on disk is read again
        Files.write(file.toPath(), AppUtils.parseContentPack(pack(TODAY, "Changed title").toString()).toJson().toString().getBytes(StandardCharsets.UTF_8));
        DailyPackage reread = store.loadTask();
        assertNotSame(saved, reread);
        assertEquals("Changed title", reread.title);
    }

    @Test
    public void taskKeyFollowsDigestAndCompletionBelongsToOneKey() throws Exception {
        DailyPackage first = store.saveTask(pack(TODAY, "First").toString());
        String key = store.getTaskKey();
        // The key is the task date, a colon, then the content digest; marking completion stores
        // that key under complete_key.
        assertEquals(TODAY + ":" + first.contentDigest(), key);
        assertFalse(store.isTaskComplete());
        store.markTaskComplete();
        assertTrue(store.isTaskComplete());
        assertEquals(key, prefs.getString("complete_key", null));

        // A different title changes the digest and so the key, and completion recorded under the
        // old key no longer counts.
        store.saveTask(pack(TODAY, "Second").toString());
        assertNotEquals(key, store.getTaskKey());
        assertFalse(store.isTaskComplete());
    }

    @Test
    public void failedCountCountsOnlyForTheCurrentKey() throws Exception {
        assertEquals(0, store.getFailedCount());
        store.saveTask(pack(TODAY, "First").toString());
        // The stored count is visible only while failed_key matches the current key; a negative
        // count reads as 0, and after a new package the old key no longer matches, so the count
        // reads 0.
        prefs.edit().putString("failed_key", store.getTaskKey()).putInt("failed_count", 3).commit();
        assertEquals(3, store.getFailedCount());
        prefs.edit().putInt("failed_count", -2).commit();
        assertEquals(0, store.getFailedCount());
        prefs.edit().putInt("failed_count", 3).commit();
        store.saveTask(pack(TODAY, "Second").toString());
        assertEquals(0, store.getFailedCount());
    }

    @Test
    public void modeIsFixedPerPackageAndLaterSettingAppliesToNext() throws Exception {
        // Before any package, resolveMode returns the configured mode without storing mode_key.
        prefs.edit().putString("configured_mode", "STRICT").commit();
        assertEquals(ReadingMode.STRICT, store.resolveMode());
        assertFalse(prefs.contains("mode_key"));
        store.saveTask(pack(TODAY, "First").toString());
        assertEquals(ReadingMode.STRICT, store.resolveMode());
        // Changing the setting after a package is saved leaves that package's mode, and its
        // snapshot, unchanged; the next saved package takes the new setting.
        prefs.edit().putString("configured_mode", "LENIENT").commit();
        assertEquals(ReadingMode.STRICT, store.resolveMode());
        assertEquals(ReadingMode.STRICT, store.getSnapshot().mode);
        store.saveTask(pack(TODAY, "Second").toString());
        assertEquals(ReadingMode.LENIENT, store.resolveMode());
        // Unknown names in both configured_mode and mode_value make resolveMode fall back to
        // STANDARD.
        prefs.edit().putString("configured_mode", "NOPE").putString("mode_value", "NOPE").commit();
        assertEquals(ReadingMode.STANDARD, store.resolveMode());
    }

    @Test
    public void restrictionFromSixPmOnThePackagesOwnDateUntilCompletion() throws Exception {
        // shanghaiAt fixes ZonedDateTime.now on this thread to today at 18:00 Shanghai time until
        // the block closes.
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(18, 0)) {
            // With no package there is no restriction, even in the evening.
            assertFalse(store.isRestrictionActive());
            String yesterday = LocalDate.parse(TODAY).minusDays(1).toString();
            // A package dated yesterday is not today's, so no restriction applies and the snapshot
            // reports no package available.
            store.saveTask(pack(yesterday, "Old").toString());
            assertFalse(store.isTaskDateToday());
            assertFalse(store.isRestrictionActive());
            assertFalse(store.getSnapshot().packageAvailable);

            store.saveTask(pack(TODAY, "Today").toString());
            assertTrue(store.isTaskDateToday());
            assertTrue(store.isRestrictionActive());
        }
        // At 17:59 the same package is not restricted, so the window starts at 18:00 inclusive.
        try (MockedStatic<ZonedDateTime> afternoon = WorkTestSupport.shanghaiAt(17, 59)) {
            assertFalse(store.isRestrictionActive());
        }
        // At 23:59, marking the task complete lifts the restriction, and the snapshot shows it as
        // completed.
        try (MockedStatic<ZonedDateTime> evening = WorkTestSupport.shanghaiAt(23, 59)) {
            store.markTaskComplete();
            assertFalse(store.isRestrictionActive());
            assertTrue(store.getSnapshot().completed);
        }
    }
}

/*
 * Drives ReaderActivity and QuizActivity under Robolectric against a stored package built by pack.
 * Each test starts from today's package with 15 questions, saved through TaskStateStore in setUp.
 * The tests read the screen by flattening the window's view tree (collect, views, texts, button,
 * textView) and act by clicking, flinging or writing the preferences the activities read. Reader
 * tests check the page order, the read-end button and what it stores. Quiz tests set read_key
 * first, then check the draw size, repeat avoidance, the submit guard and scoring in each mode.
 * Several helpers are static so SettingsScreenTest can reuse them.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Reading and quiz (issue 9): ReaderActivity's pages and read end, QuizActivity's draw and scoring. */
@RunWith(WorkTestSupport.Runner.class)
public class ReaderQuizTest {
    private Application app;
    private TaskStateStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new TaskStateStore(app);
        // The date is taken in the Asia/Shanghai zone, so the saved package counts as today's task
        // for the activities.
        store.saveTask(pack(LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(), 15).toString());
    }

    /** A package with three sections (one citation each) and n four-option questions, option A correct. */
    static JSONObject pack(String taskDate, int n) throws Exception {
        // Three sections s1 to s3, each with one citation whose fields end in the section number;
        // the tests look for Source2, Quote2 and Body3 by these names.
        JSONArray sections = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            JSONObject citation = new JSONObject().put("article_id", "a" + i).put("title", "T" + i)
                    .put("url", "https://news.example/" + i).put("source", "Source" + i).put("evidence_quote", "Quote" + i);
            sections.put(new JSONObject().put("id", "s" + i).put("title", "Section" + i).put("body", "Body" + i)
                    .put("citations", new JSONArray().put(citation)));
        }
        JSONArray questions = new JSONArray();
        // Every question has "right" at index 0 and correct_index 0, so choosing the first option
        // is always correct.
        for (int i = 0; i < n; i++) {
            questions.put(new JSONObject().put("id", "q" + i).put("prompt", "Prompt" + i)
                    .put("options", new JSONArray().put("right").put("wrong1").put("wrong2").put("wrong3"))
                    .put("correct_index", 0).put("explanation", "E").put("section_id", "s1")
                    .put("source_url", "https://news.example/1").put("evidence_quote", "Quote1"));
        }
        // date and task_date carry the same value, and generated_at is that day at 08:00 UTC+8.
        return new JSONObject().put("schema_version", 2).put("date", taskDate).put("task_date", taskDate)
                .put("generated_at", taskDate + "T08:00:00+08:00").put("title", "Digest " + taskDate)
                .put("summary_char_count", 3000).put("producer", "phone-local")
                .put("sections", sections).put("questions", questions);
    }

    /**
     * Depth-first and parent before children, so a view's position in the list follows screen
     * order inside each container.
     */
    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static List<View> views(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // Joins every TextView's text, Buttons included, one per line, so contains checks can
        // match any visible label or body.
        for (View v : views(activity)) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    static Button button(Activity activity, String label) {
        // Returns the first Button whose text equals the label exactly, or null when none is
        // shown; several tests assert that null.
        for (View v : views(activity)) if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        return null;
    }

    private void prefs(String key, String value) {
        // commit writes synchronously, so the activity built next reads the new value in onCreate.
        app.getSharedPreferences("reading_prefs", 0).edit().putString(key, value).commit();
    }

    /**
     * Down, move and up 10 ms apart at a fixed height of 400. Going from 600 to 100 is a 500 px
     * leftward swipe, which these tests expect to turn forward; 100 to 600 turns back.
     */
    private void fling(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void scrollModeShowsEverySectionWithCitationsAndTheReadEndAfterTheLast() {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        String text = texts(reader);
        assertTrue(text.contains("Digest ") && text.contains("Body1") && text.contains("Body3"));
        assertTrue(text.contains("Source2") && text.contains("https://news.example/2") && text.contains("Quote2"));
        List<View> all = views(reader);
        Button end = button(reader, "已读到末尾");
        // The read-end button must come after the last section's body in view order, which is the
        // screen order in scroll mode.
        assertTrue(all.indexOf(end) > all.indexOf(textView(reader, "Body3")));
    }

    static TextView textView(Activity activity, String text) {
        for (View v : views(activity)) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        return null;
    }

    @Test
    public void pageModeTurnsByButtonAndFlingAndOffersReadEndOnlyOnTheLastPage() {
        // PAGE mode shows one section per page.
        prefs("mode", "PAGE");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        assertTrue(texts(reader).contains("Section1") && !texts(reader).contains("Section2"));
        // The read-end button appears only on the last page, so it is absent on page one.
        assertNull(button(reader, "已读到末尾"));
        button(reader, "下一页").performClick();
        assertTrue(texts(reader).contains("Section2") && !texts(reader).contains("Section1"));
        fling(reader, 600, 100);
        assertTrue(texts(reader).contains("Section3"));
        assertNotNull(button(reader, "已读到末尾"));
        // Leaving the last page must also remove the read-end button again.
        fling(reader, 100, 600);
        assertTrue(texts(reader).contains("Section2"));
        assertNull(button(reader, "已读到末尾"));
        button(reader, "上一页").performClick();
        // On the first page the previous button remains but is disabled.
        assertTrue(texts(reader).contains("Section1") && !button(reader, "上一页").isEnabled());
    }

    @Test
    public void readEndInStandardModeStoresReadKeyAndOpensTheQuiz() {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        button(reader, "已读到末尾").performClick();
        // read_key is set to the current task key, the value QuizActivity checks before drawing
        // questions.
        assertEquals(store.getTaskKey(), store.prefs.getString("read_key", ""));
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), next.getComponent().getClassName());
        // In the default mode, reading alone does not complete the task; the quiz still has to be
        // passed.
        assertFalse(store.isTaskComplete());
    }

    @Test
    public void readEndInLenientModeCompletesTheTask() {
        // LENIENT is written straight to configured_mode before the reader opens, so the task's
        // mode comes out lenient.
        store.prefs.edit().putString("configured_mode", "LENIENT").commit();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        button(reader, "已读到末尾").performClick();
        assertTrue(store.isTaskComplete());
        // In lenient mode reaching the end completes the task, and no quiz is started.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void anArchiveIsReadWithoutTouchingTheTask() throws Exception {
        // The history_file extra names a file inside package_history under the app's files
        // directory.
        File dir = new File(app.getFilesDir(), "package_history");
        dir.mkdirs();
        Files.write(new File(dir, "old.json").toPath(), pack("2020-01-02", 10).toString().getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("history_file", "old.json");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        assertTrue(texts(reader).contains("Digest 2020-01-02"));
        // An archive shows a different finishing button, 读完了.
        button(reader, "读完了").performClick();
        // Neither read_key nor completion changes, and nothing is launched, so an old package
        // never counts toward today.
        assertEquals("", store.prefs.getString("read_key", ""));
        assertFalse(store.isTaskComplete());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    // ---- quiz ----

    private QuizActivity quiz() {
        // Without a matching read_key the quiz refuses to draw, as quizRefusesWithoutReadKey
        // shows.
        store.prefs.edit().putString("read_key", store.getTaskKey()).commit();
        return Robolectric.buildActivity(QuizActivity.class).setup().get();
    }

    private static List<RadioGroup> groups(Activity activity) {
        List<RadioGroup> out = new ArrayList<>();
        for (View v : views(activity)) if (v instanceof RadioGroup) out.add((RadioGroup) v);
        return out;
    }

    /** Answers the first `right` questions correctly and the rest wrongly, then submits. */
    private void answer(QuizActivity quiz, int right) {
        List<RadioGroup> groups = groups(quiz);
        // Option 0 is correct in every question, so index 0 answers right and index 1 answers
        // wrong. This relies on the quiz showing options in package order.
        for (int i = 0; i < groups.size(); i++) groups.get(i).getChildAt(i < right ? 0 : 1).performClick();
        button(quiz, "提交本轮答案").performClick();
    }

    @Test
    public void quizRefusesWithoutReadKey() {
        // No read_key is set here, so the quiz shows a prompt to read first and draws no
        // questions.
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class).setup().get();
        assertTrue(texts(quiz).contains("请先同步今天的内容并阅读到正文末尾"));
        assertTrue(groups(quiz).isEmpty());
    }

    @Test
    public void drawsFiveToTenQuestionsAndAvoidsThePreviousRound() {
        int n = groups(quiz()).size();
        // previous_questions stores the ids drawn for this round, one per question shown.
        Set<String> first = new HashSet<>(store.prefs.getStringSet("previous_questions", null));
        assertTrue(n >= 5 && n <= 10 && first.size() == n);
        // 15 questions leave at least 5 fresh ones, so the next round shares none with this one.
        QuizActivity second = quiz();
        Set<String> again = new HashSet<>(store.prefs.getStringSet("previous_questions", null));
        assertEquals(groups(second).size(), again.size());
        again.retainAll(first);
        assertTrue(again.isEmpty());
    }

    @Test
    public void anUnansweredQuestionBlocksSubmit() {
        QuizActivity quiz = quiz();
        List<RadioGroup> groups = groups(quiz);
        groups.get(0).getChildAt(0).performClick();
        button(quiz, "提交本轮答案").performClick();
        // One question is answered, so the toast counts all the others as unanswered.
        assertEquals("还有" + (groups.size() - 1) + "题未作答", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isTaskComplete());
        // The submit button still being there shows the quiz page was not replaced by a result.
        assertNotNull(button(quiz, "提交本轮答案"));
    }

    @Test
    public void standardModePassesWithAnyScoreAndCompletesTheTask() {
        QuizActivity quiz = quiz();
        // All answers are wrong, yet standard mode still shows the round as done and completes the
        // task.
        answer(quiz, 0);
        assertTrue(texts(quiz).contains("本轮完成"));
        assertTrue(store.isTaskComplete());
    }

    @Test
    public void strictModePassesAtTheThresholdAndCompletesTheTask() {
        store.prefs.edit().putString("configured_mode", "STRICT").commit();
        QuizActivity quiz = quiz();
        int n = groups(quiz).size();
        // The strict threshold is 59% rounded up. For 10 questions that is ceil(5.9) = 6 right
        // answers, which must pass.
        answer(quiz, (int) Math.ceil(59 * n / 100.0));
        assertTrue(texts(quiz).contains("已达到当前门槛"));
        assertTrue(store.isTaskComplete());
    }

    @Test
    public void strictModeFailsBelowTheThresholdRaisingTheCountCappedAtFour() {
        store.prefs.edit().putString("configured_mode", "STRICT").commit();
        QuizActivity quiz = quiz();
        int n = groups(quiz).size();
        // One right answer below the threshold fails. The next threshold of 54% is 59 minus 5 for
        // one failure.
        answer(quiz, (int) Math.ceil(59 * n / 100.0) - 1);
        assertTrue(texts(quiz).contains("本轮未通过") && texts(quiz).contains("下一次门槛为54%"));
        assertEquals(1, store.getFailedCount());
        assertFalse(store.isTaskComplete());

        // failed_count is written directly so the next quiz starts at the floor. 59 − 4 × 5 = 39,
        // which matches the 39% expected on screen.
        store.prefs.edit().putInt("failed_count", 4).commit();
        QuizActivity last = quiz();
        n = groups(last).size();
        assertTrue(texts(last).contains("当前门槛 39%"));
        answer(last, (int) Math.ceil(39 * n / 100.0) - 1);
        // Another failure at the floor leaves the count at 4, so the threshold stays at 39%.
        assertEquals(4, store.getFailedCount());
        assertTrue(texts(last).contains("下一次门槛为39%"));
    }
}

/*
 * Every test saves the custom model preset pointing at a local chat-completions server through
 * configure. Some tests also insert four Chinese articles published yesterday. A test then runs
 * GenerationWorker through WorkManager, calls doWork directly, or calls ModelClient itself, and
 * checks the saved daily package, the job preferences, the notification, the request bodies the
 * server received, usage and cost, and the messages of ModelException. setUp installs the stub
 * keystore provider before any configuration is saved; tearDown closes the server only when one
 * was started.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.llm.ModelClient;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.model.ChatCompletionServer;

/** Generation (issue 6): GenerationWorker → DigestGenerator → LlmRouter → ModelClient against the chat-completions stand-in. */
@RunWith(WorkTestSupport.Runner.class)
public class GenerationTest {
    /**
     * Each row is a topic, a title and a body; two rows share the economy topic.
     */
    private static final String[][] ARTICLES = {
            {"economy", "央行维持政策利率不变", "央行周二宣布维持政策利率不变，称通胀已连续三个月回落。债券市场对此反应平稳，交易员预计年内仍有降息空间。"},
            {"energy", "电网接入两座光伏电站", "国家电网本周接入两座新的光伏电站，新增电力可满足四万户家庭用电。官员表示配套储能将缓解晚高峰的供电压力。"},
            {"ai", "实验室发布人工智能大模型", "一家实验室发布了新的人工智能大模型，称其能用二十种语言回答问题。团队计划下月公开模型权重供研究者使用。"},
            {"economy", "关税调整影响出口市场", "商务部门宣布下调部分进口商品关税，以稳定国内市场价格。分析人士认为此举将改善贸易环境并提振经济信心。"},
    };
    /**
     * The day is taken in the Asia/Shanghai zone, so the usage day and the "yesterday" used for
     * articles are built from the same calendar.
     */
    private static final String TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();

    private Application app;
    private ChatCompletionServer server;
    private SynenexDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        db = SynenexDatabase.Companion.getInstance(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** Starts the stand-in and saves the custom preset with its address (prices 4 and 16 per million tokens). */
    private ModelConfigStore configure(boolean serverJsonMode, boolean jsonMode, String key, String model, double dailyBudget) throws Exception {
        // The server accepts only the key "sk-test" and the model "stub-model". With
        // serverJsonMode false it rejects requests that carry response_format, which the HTTP 400
        // test depends on.
        server = ChatCompletionServer.start("sk-test", "stub-model", serverJsonMode);
        ModelConfigStore store = new ModelConfigStore(app);
        store.settingsPrefs.edit().putBoolean("local_fallback", false).apply();
        // Price arguments are 4.0 for input and 16.0 for output, which the cost check divides by
        // one million.
        store.saveConfig(new ModelConfig(server.baseUrl(), model, 4.0, 16.0, 100.0, dailyBudget, jsonMode, ModelPresets.findPreset("custom").id), key);
        return store;
    }

    private void addArticles() {
        // Published yesterday at 08:00Z and fetched now, so these are the rows a regular run is
        // expected to draw on.
        String published = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(1) + "T08:00:00Z";
        int n = 0;
        for (String[] a : ARTICLES) {
            n++;
            db.articles().insert(new ArticleEntity("a" + n, "https://news.example/" + n, a[1], "src", "示例来源", "zh", a[0], published, Instant.now().toString(), a[2], "h" + n));
        }
    }

    private WorkInfo runWorker(boolean trial, boolean untilFinished) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GenerationWorker.class)
                .setInputData(new Data.Builder().putBoolean("trial", trial).build()).build();
        WorkManager.getInstance(app).enqueue(request);
        // Up to 1200 polls, 50 ms apart (about 60 s). When untilFinished is false, it also returns
        // once an attempt has run and the work is back in ENQUEUED, which means a retry was
        // scheduled.
        for (int i = 0; i < 1200; i++) {
            ShadowLooper.idleMainLooper();
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            if (info.getState().isFinished() || (!untilFinished && info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED)) return info;
            Thread.sleep(50);
        }
        throw new AssertionError("worker did not finish");
    }

    private void assertSavedPackage(String producer) {
        DailyPackage pack = new TaskStateStore(app).loadTask();
        assertNotNull(pack);
        assertEquals(producer, pack.producer);
        assertTrue(pack.questions.size() >= 10);
        List<String> ids = new ArrayList<>();
        for (Object s : pack.sections) ids.add(((Section) s).id);
        String date = pack.date;
        // Section order: the signals section comes first and fusion comes last, and each topic
        // with articles (economy, energy, ai) has its own section between them, all prefixed with
        // the package date.
        assertEquals(ids.toString(), date + "-signals", ids.get(0));
        assertTrue(ids.toString(), ids.contains(date + "-economy") && ids.contains(date + "-energy") && ids.contains(date + "-ai"));
        assertEquals(date + "-fusion", ids.get(ids.size() - 1));
        // The rate decision quotes "连续三个月回落": it is the flagged trend signal.
        assertTrue(((Section) pack.sections.get(0)).body.contains("【趋势】央行维持政策利率不变"));
        for (Object o : pack.questions) {
            Question q = (Question) o;
            // Every question must pass validation, which returns null when nothing is wrong.
            assertNull(QuestionValidator.validateQuestion(q));
            assertTrue(q.evidenceQuote, q.sourceUrl.startsWith("https://news.example/"));
        }
    }

    private static void assertNull(Object o) {
        assertEquals(null, o);
    }

    @Test
    public void trialRunSavesPackageMarksDoneAndNotifies() throws Exception {
        configure(true, true, "sk-test", "stub-model", 5.0);
        addArticles();

        WorkInfo info = runWorker(true, true);

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertSavedPackage("phone-local-trial");
        SharedPreferences jobs = app.getSharedPreferences("local_jobs", 0);
        assertEquals("done", jobs.getString("trial_state", ""));
        assertEquals("", jobs.getString("trial_error", null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The finished trial run posts its notification under id 54.
        assertNotNull(Shadows.shadowOf(nm).getNotification(54));
        // The key is stored encrypted, not as typed.
        assertFalse(new ModelConfigStore(app).settingsPrefs.getAll().toString().contains("sk-test"));
    }

    @Test
    public void regularRunDrawsOnThePreviousDaysAndLeavesTodayAndOlderOut() throws Exception {
        configure(true, true, "sk-test", "stub-model", 5.0);
        addArticles();
        // One article published today and one four days ago, both with energy bodies; neither
        // should appear in any request.
        String[][] outside = {{"now", TODAY, "今天刚发布的能源快讯"}, {"old", LocalDate.parse(TODAY).minusDays(4).toString(), "四天前的经济旧闻"}};
        for (String[] a : outside) {
            db.articles().insert(new ArticleEntity(a[0], "https://news.example/" + a[0], a[2], "src", "示例来源", "zh", "energy", a[1] + "T01:00:00Z", Instant.now().toString(), a[2] + "：电网与市场的最新变化，官员表示将继续观察。", "h" + a[0]));
        }

        WorkInfo info = runWorker(false, true);

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertSavedPackage("phone-local");
        assertEquals("done", app.getSharedPreferences("local_jobs", 0).getString("generation_state", ""));
        // The request bodies include yesterday's rate article but neither outside article, so the
        // window leaves out today and anything four days old.
        String sent = server.received.toString();
        assertTrue(sent.contains("央行维持政策利率不变"));
        assertFalse(sent.contains(outside[0][2]));
        assertFalse(sent.contains(outside[1][2]));
    }

    @Test
    public void spentDailyBudgetStopsTheRunBeforeAnyCallAndFailsAtOnce() throws Exception {
        ModelConfigStore store = configure(true, true, "sk-test", "stub-model", 5.0);
        addArticles();
        // 4.8 of a daily budget of 5.0 is 96%.
        store.recordUsage(TODAY, 1000, 1000, 4.8); // over 95% of the daily 5.0

        WorkInfo info = runWorker(true, true);

        assertEquals(WorkInfo.State.FAILED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        // FAILED on the first attempt with zero requests: the budget check ends the run before the
        // model is called, and no retry is scheduled.
        assertEquals(0, server.requests.get());
        // The message gives the spent amount to four decimals (4.8000).
        assertTrue(app.getSharedPreferences("local_jobs", 0).getString("trial_error", "").startsWith("预算停止：今日估算费用4.8000元"));
    }

    @Test
    public void workerRetriesOrdinaryFailuresTwiceAndFailsStateErrorsAtOnce() throws Exception {
        configure(true, true, "sk-test", "stub-model", 5.0);
        addArticles();
        // The package file cannot be written: saving throws IOException.
        assertTrue(new File(app.getFilesDir(), "daily_package.json.new").mkdirs());

        WorkInfo first = runWorker(true, false);
        // The IOException is an ordinary failure: the first attempt ends with a retry scheduled
        // and the error text recorded.
        assertEquals(WorkInfo.State.ENQUEUED, first.getState());
        assertEquals(1, first.getRunAttemptCount());
        assertTrue(app.getSharedPreferences("local_jobs", 0).getString("trial_error", "").startsWith("IOException"));
        // Attempt index 1 still retries; at index 2, the third attempt, the worker gives up with
        // Failure.
        assertTrue(doWork(1) instanceof ListenableWorker.Result.Retry);
        assertTrue(doWork(2) instanceof ListenableWorker.Result.Failure);

        // Every topic switched off: the IllegalStateException fails on the first attempt.
        for (String topic : TopicPreferences.topicIds) app.getSharedPreferences("topic_preferences", 0).edit().putBoolean(topic, false).commit();
        // An IllegalStateException fails even at attempt index 0, with no retry.
        assertTrue(doWork(0) instanceof ListenableWorker.Result.Failure);
        assertTrue(app.getSharedPreferences("local_jobs", 0).getString("trial_error", "").startsWith("IllegalStateException: 本地还没有"));
    }

    private ListenableWorker.Result doWork(int attempt) {
        // A synchronous executor and the given run attempt count, so doWork runs on this thread
        // with the attempt index under test.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putBoolean("trial", true).build(), new ArrayList<>(),
                new WorkerParameters.RuntimeExtras(), attempt, 0, Runnable::run, null, null, null, null, null);
        return new GenerationWorker(app, params).doWork();
    }

    @Test
    public void jsonObjectReplyIsReturnedAndEachCallRecordsUsageAndCost() throws Exception {
        ModelConfigStore store = configure(true, true, "sk-test", "stub-model", 5.0);
        ModelClient client = new ModelClient(app);

        JSONObject first = client.requestCompletion("系统", 100, "只返回JSON对象{\"ok\":true}，不要输出其他内容。");
        UsageStatus afterOne = store.getUsageForDay(TODAY);
        client.requestCompletion("系统", 100, "原样返回{\"n\":2}");
        UsageStatus afterTwo = store.getUsageForDay(TODAY);

        assertTrue(first.getBoolean("ok"));
        // Usage grows with each call, and after two calls it matches the token totals the server
        // reported.
        assertTrue(afterOne.inputTokens > 0 && afterTwo.inputTokens > afterOne.inputTokens);
        assertEquals(server.promptTokens.get(), afterTwo.inputTokens);
        assertEquals(server.completionTokens.get(), afterTwo.outputTokens);
        // Example: 1000 input and 200 output tokens cost (1000 × 4.0 + 200 × 16.0) / 1,000,000 =
        // 0.0072.
        assertEquals((afterTwo.inputTokens * 4.0 + afterTwo.outputTokens * 16.0) / 1_000_000.0, afterTwo.dayCost, 1e-12);
        assertEquals(afterTwo.dayCost, afterTwo.monthCost, 1e-12);
    }

    @Test
    public void http400InJsonModeIsRetriedOnceWithoutIt() throws Exception {
        configure(false, true, "sk-test", "stub-model", 5.0);

        JSONObject reply = new ModelClient(app).requestCompletion("系统", 100, "返回{\"ok\":true}");

        assertTrue(reply.getBoolean("ok"));
        // The first request carries response_format and gets HTTP 400; the client sends it once
        // more without it, and that reply is parsed.
        assertEquals(2, server.received.size());
        assertTrue(server.received.get(0).has("response_format"));
        assertFalse(server.received.get(1).has("response_format"));
    }

    @Test
    public void httpErrorsAndRepliesWithoutJsonBecomeUserFacingModelExceptions() throws Exception {
        // A wrong key gives 401 and an unknown model gives 404; each maps to its own Chinese
        // message.
        configure(true, true, "sk-wrong", "stub-model", 5.0);
        assertModelError("API Key无效或已过期（HTTP 401）");

        server.close();
        configure(true, true, "sk-test", "no-such-model", 5.0);
        assertModelError("接口地址或模型名不存在（HTTP 404）");

        server.close();
        ModelConfigStore store = configure(true, true, "sk-test", "stub-model", 5.0);
        // The prompt asks for no JSON, so the reply has none and the call fails, but the tokens
        // are still recorded.
        assertModelError("模型没有返回JSON对象");
        // The reply was still counted.
        assertEquals(server.promptTokens.get(), store.getUsageForDay(TODAY).inputTokens);

        server.close();
        // The configuration still points at the closed server, so the request fails at the network
        // level.
        assertModelError("网络调用失败：");
    }

    @Test
    public void valuesWithoutQuoteOrDateHashLikeTheirEqualCopies() {
        Citation citation = new Citation("a1", "标题", "https://x/1", "来源", null);
        EvidenceEvent event = new EvidenceEvent("标题", "摘要", "科技", "s1", null, null, null, null, null);
        DecodedFeedEntry entry = new DecodedFeedEntry("标题", "https://x/1", null, null);
        // Three values, each with a field-by-field copy: a set size of 3 shows that each copy is
        // equal to its original and hashes the same even with null fields.
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(citation, event, entry,
                new Citation("a1", "标题", "https://x/1", "来源", null),
                new EvidenceEvent("标题", "摘要", "科技", "s1", null, null, null, null, null),
                new DecodedFeedEntry("标题", "https://x/1", null, null))).size());
    }

    private void assertModelError(String prefix) {
        // Succeeds only when the call throws ModelException and its message starts with the given
        // prefix; any other exception propagates.
        try {
            new ModelClient(app).requestCompletion("系统", 100, "今天天气如何");
            fail("no ModelException");
        } catch (ModelException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(prefix));
        }
    }
}

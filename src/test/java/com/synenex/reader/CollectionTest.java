/*
 * Serves seven small text files from a local HTTPS feed server and points HttpsURLConnection's
 * default socket factory at it, so the app's fetches reach that server. setUp seeds the built-in
 * sources and then disables them, so only the sources a test adds are polled. Tests run the
 * collection worker or ArticleFetcher directly and check the stored articles, each source's
 * bookkeeping, the job preferences and the log. tearDown restores the saved factory and closes the
 * server and the database, in that order.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.feed.FeedServer;

/** Collection (issue 4): CollectionWorker → ArticleFetcher.fetchAll against the stub feed server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // ReaderApp would also start the hourly collection
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (HttpsURLConnection, the stub) fails with Conscrypt first
public class CollectionTest {
    /**
     * The same body is used three times (econ, old, star), so those entries differ only in age or
     * title; that is how the age and title filters are checked apart from body length.
     */
    private static final String MARKET = "The central bank left its policy rate unchanged on Tuesday, saying inflation has eased for a third month while the labour market stays firm. Bond yields moved little after the statement.";
    /**
     * Each row is a file name stem, a title and a body. Seven entries in all: three are expected
     * to be stored and four filtered, which is the 新增=3 过滤=4 line the first test reads back from
     * the log.
     */
    private static final String[][] TEXTS = {
            {"econ", "Central bank keeps rates steady", MARKET},
            {"ai", "New artificial intelligence model released", "A research lab released a foundation model that it says answers questions in twenty languages. The team trained it on public text and plans to publish the weights next month for others to study."},
            {"energy", "Grid operator adds solar farms", "The national grid operator connected two new solar farms this week, adding enough electricity for forty thousand homes. Officials said battery storage at both sites will help in the evening peak."},
            {"old", "Bank rates a week ago", MARKET},
            {"short", "Brief note", "Stocks rose."},
            {"star", "明星演唱会门票售罄", MARKET},
            {"other", "Town library extends opening hours", "The town library will open two hours later on weekdays from next month, the council said, after readers asked for more evening time. Volunteers will run a reading club for children on Saturdays."},
    };

    private Application app;
    private FeedServer server;
    private SynenexDatabase db;
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkTestSupport.start(app);
        // This static flag outlives a single test in the same JVM; clearing it lets the seeding
        // below run again for this test.
        BuiltinSources.initialized = false;
        File dir = Files.createTempDirectory("feed-texts").toFile();
        List<Path> files = new ArrayList<>();
        for (String[] t : TEXTS) {
            Path file = new File(dir, t[0] + ".txt").toPath();
            // Each file holds the title on its first line and the body on its second.
            Files.write(file, (t[1] + "\n" + t[2] + "\n").getBytes(StandardCharsets.UTF_8));
            files.add(file);
        }
        server = new FeedServer(files);
        // Moves the "old" entry nine days into the past; this is the one stale entry among the
        // seven.
        server.age("old", Duration.ofDays(9));
        // The JDK default is saved before it is replaced, so tearDown can put it back. Otherwise
        // later tests in the same JVM would keep using this server's factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        db = SynenexDatabase.Companion.getInstance(app);
        // The built-in catalogue points at public hosts: seed it once, then switch it off.
        SynenexDatabase.Companion.seedBuiltinSources(app);
        // Disabled rather than deleted, so the catalogue stays seeded while its public hosts are
        // never contacted.
        for (SourceEntity s : db.sources().all()) db.sources().setEnabled(s.getId(), false);
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.close();
        db.close();
    }

    private void addSource(String id, String path) {
        // Fields follow the SourceEntity order used in DatabaseTest: the id also serves as the
        // name, the source is enabled and not built in, minIntervalSeconds is 3600, and every
        // state field is empty. The one-hour interval is what makes the unforced second run skip
        // the source.
        db.sources().insert(new SourceEntity(id, id, server.url(path), "feed", "auto", "en", true, false, 3600L, "", "", "", "", "", "", "自定义"));
    }

    /** Enqueues the worker as the home screen's button does (forced) and waits for its first outcome. */
    private WorkInfo runWorker(boolean untilFinished) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CollectionWorker.class)
                .setInputData(new Data.Builder().putBoolean("force", true).build()).build();
        WorkManager.getInstance(app).enqueue(request);
        // Waiting for the final state suits successful runs; the loop below is for runs that end
        // up queued again after a retry.
        if (untilFinished) return WorkTestSupport.await(app, request.getId());
        // Polls up to 600 times, 50 ms apart (about 30 s). Idling the main looper lets the
        // Robolectric-driven WorkManager move on. It returns at the first state after at least one
        // attempt that is not RUNNING, such as ENQUEUED after a retry was scheduled.
        for (int i = 0; i < 600; i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            if (info.getRunAttemptCount() > 0 && info.getState() != WorkInfo.State.RUNNING) return info;
        }
        throw new AssertionError("worker did not run");
    }

    @Test
    public void workerCollectsNewArticlesClassifiesThemAndRecordsTheRun() throws Exception {
        addSource("custom-rss", "/rss.xml");

        WorkInfo info = runWorker(true);

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        // Only the three fresh, long, non-entertainment articles with a topic are stored.
        assertEquals(3, db.articles().count());
        Map<String, String> topics = new HashMap<>();
        for (ArticleEntity a : db.articles().latest(10)) topics.put(a.getTitle(), a.getTopic());
        assertEquals("economy", topics.get("Central bank keeps rates steady"));
        assertEquals("ai", topics.get("New artificial intelligence model released"));
        assertEquals("energy", topics.get("Grid operator adds solar farms"));
        // The stored id is the SHA-256 of the normalized article page URL, so this finds the econ
        // entry without knowing the id. The content check shows the body text from the feed file
        // was kept.
        String articleId = ArticleFetcher.sha256(ArticleFetcher.normalizeUrl(server.url("/articles/econ.html")));
        assertTrue(db.articles().byId(articleId).getContent().contains("labour market stays firm"));
        SourceEntity s = db.sources().byId("custom-rss");
        assertNotEquals("", s.getLastSuccessAt());
        assertEquals("", s.getLastError());
        // A stored etag and lastModified are what later forced runs send back to get a 304 for an
        // unchanged feed.
        assertNotEquals("", s.getEtag());
        assertNotEquals("", s.getLastModified());
        SharedPreferences jobs = app.getSharedPreferences("local_jobs", 0);
        assertEquals("done", jobs.getString("collection_state", ""));
        // The default is null, so a missing key fails here instead of passing as an empty string.
        assertEquals("", jobs.getString("collection_error", null));
        assertTrue(AppUtils.describeJobStatus(app, "collection").startsWith("成功"));
        String log = String.join("\n", RunLogger.INSTANCE.readLogs(app));
        assertTrue(log, log.contains("新增=3 重复=0 过滤=4") && log.contains("采集Worker完成"));
    }

    @Test
    public void repeatedRunsAddNothingTwice() throws Exception {
        addSource("custom-atom", "/atom.xml");
        ArticleFetcher fetcher = new ArticleFetcher(app);
        // Each entry carries <published> and <updated>; only the first date is read.
        assertEquals(3, fetcher.fetchAll(true).added);

        // Unforced within minIntervalSeconds: the source is not even requested.
        int hits = server.hits("/atom.xml");
        FetchStats skipped = fetcher.fetchAll(false);
        assertEquals(hits, server.hits("/atom.xml"));
        assertEquals(0, skipped.added + skipped.duplicates + skipped.filtered);

        // Forced, feed unchanged: 304 keeps the count and records success.
        String firstSuccess = db.sources().byId("custom-atom").getLastSuccessAt();
        // The short pause lets the second lastSuccessAt differ from the first.
        Thread.sleep(5);
        FetchStats notModified = fetcher.fetchAll(true);
        // A 304 Not Modified still counts as success: nothing is added, nothing counts as
        // duplicate, no source fails, yet lastSuccessAt moves forward.
        assertEquals(0, notModified.added + notModified.duplicates + notModified.failedSources.size());
        SourceEntity s = db.sources().byId("custom-atom");
        assertNotEquals(firstSuccess, s.getLastSuccessAt());
        assertEquals("", s.getLastError());
        assertEquals(3, db.articles().count());

        // Forced, feed regenerated: every stored entry counts as a duplicate.
        server.republish();
        FetchStats again = fetcher.fetchAll(true);
        assertEquals(0, again.added);
        assertEquals(3, again.duplicates);
        assertEquals(3, db.articles().count());
    }

    @Test
    public void failingSourcesRecordTheirErrorAndOthersStillCollect() throws Exception {
        // Three sources: one returns 404, one serves plain text instead of a feed, and one is
        // valid. Two failures must not stop the third from being collected.
        addSource("missing", "/missing.xml");
        addSource("garbage", "/text/econ.txt");
        addSource("custom-rss", "/rss.xml");

        FetchStats stats = new ArticleFetcher(app).fetchAll(true);

        assertEquals(3, stats.added);
        assertEquals(2, stats.failedSources.size());
        assertTrue(db.sources().byId("missing").getLastError().contains("HTTP 404"));
        assertTrue(db.sources().byId("garbage").getLastError().contains("不是RSS/Atom"));
        // A source that has never succeeded keeps an empty lastSuccessAt.
        assertEquals("", db.sources().byId("missing").getLastSuccessAt());
        assertEquals("", db.sources().byId("custom-rss").getLastError());
        assertEquals(3, db.articles().count());
    }

    @Test
    public void workerRetriesExceptionsThenFails() throws Exception {
        addSource("custom-rss", "/rss.xml");
        db.getOpenHelper().getWritableDatabase().execSQL("DROP TABLE sources"); // fetchAll throws

        // Returns after the first attempt: ENQUEUED with a run count of 1 means the exception led
        // to a retry, not to failure.
        WorkInfo first = runWorker(false);
        assertEquals(WorkInfo.State.ENQUEUED, first.getState());
        assertEquals(1, first.getRunAttemptCount());
        SharedPreferences jobs = app.getSharedPreferences("local_jobs", 0);
        assertTrue(AppUtils.describeJobStatus(app, "collection").startsWith("失败："));

        // Built directly with a run attempt count of 3 (the fourth attempt) and a synchronous
        // executor; at that count the worker is expected to give up and return Failure rather than
        // Retry.
        WorkerParameters fourth = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, new ArrayList<>(),
                new WorkerParameters.RuntimeExtras(), 3, 0, Runnable::run, null, null, null, null, null);
        ListenableWorker.Result last = new CollectionWorker(app, fourth).doWork();
        assertTrue(last instanceof ListenableWorker.Result.Failure);
        assertNotEquals("", jobs.getString("collection_error", ""));
    }
}

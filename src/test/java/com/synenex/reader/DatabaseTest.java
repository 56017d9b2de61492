/*
 * Starts every test from an empty database file: setUp closes and clears the SynenexDatabase
 * singleton, clears the built-in flag and deletes the file, so the next getInstance opens a new
 * database. Tests drive the source, article and usage DAOs, open a hand-built version 1 file to
 * check the upgrade, and seed the built-in catalogue. tearDown closes the instance again so no
 * connection carries over to the next test.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Database (issue 3): the app's Room database through SynenexDatabase.Companion.getInstance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no ReaderApp: nothing here needs its scheduling
public class DatabaseTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // reset runs before the delete, so the file is not removed while the shared instance still
        // has it open.
        reset();
        app.deleteDatabase("synenex-local.db");
    }

    @After
    public void tearDown() {
        reset();
    }

    private static void reset() {
        if (SynenexDatabase.instance != null) SynenexDatabase.instance.close();
        // Closing is not enough: the static reference must be cleared, or getInstance would hand
        // back the closed instance.
        SynenexDatabase.instance = null;
        BuiltinSources.initialized = false;
    }

    private SynenexDatabase db() {
        return SynenexDatabase.Companion.getInstance(app);
    }

    private static SourceEntity source(String id, boolean enabled, boolean builtIn) {
        // Every state field is empty and minIntervalSeconds is 3600; only id, enabled and builtIn
        // vary between calls.
        return new SourceEntity(id, "name " + id, "https://example.org/" + id, "feed", "auto", "en", enabled, builtIn, 3600, "", "", "", "", "", "", "");
    }

    private static ArticleEntity article(String id, String publishedAt, String fetchedAt) {
        // Topic is always "econ"; url, title, body and hash are made from the id, so rows can be
        // told apart by id alone.
        return new ArticleEntity(id, "https://example.org/a/" + id, "title " + id, "s1", "Source", "en", "econ", publishedAt, fetchedAt, "body " + id, "hash" + id);
    }

    @Test
    public void sourcesInsertUpdateEnableCountAndDeleteCustom() {
        SourceDao dao = db().sources();
        dao.insert(source("custom", true, false));
        List<SourceEntity> both = new ArrayList<>();
        both.add(source("builtin", true, true));
        both.add(source("other", false, false));
        dao.insertAll(both);
        // One insert plus insertAll of two gives three rows.
        assertEquals(3, dao.count());
        // built-ins first, then by name
        assertEquals("builtin", dao.all().get(0).getId());

        // copy changes all sixteen fields, and update then finds the row by its unchanged id
        // "custom". The assertEquals below compares by value, so every field must come back as
        // written.
        SourceEntity changed = dao.byId("custom").copy("custom", "Renamed", "https://example.org/new", "feed", "ai", "zh", true, false, 60, "q", "t1", "t2", "err", "etag", "lm", "sub");
        dao.update(changed);
        assertEquals(changed, dao.byId("custom"));
        assertNull(dao.byId("missing"));

        // insert of a stored id replaces the row (the seeder relies on it)
        dao.insert(source("other", false, false).copy("other", "Again", "u", "feed", "auto", "en", false, false, 10, "", "", "", "", "", "", ""));
        assertEquals("Again", dao.byId("other").getName());
        assertEquals(3, dao.count());

        // After these two calls, builtin and other are enabled; enabled() lists them built-in
        // first, then by name.
        dao.setEnabled("custom", false);
        dao.setEnabled("other", true);
        List<SourceEntity> enabled = dao.enabled();
        assertEquals(2, enabled.size());
        assertEquals("builtin", enabled.get(0).getId());
        assertEquals("other", enabled.get(1).getId());
        assertFalse(dao.byId("custom").getEnabled());

        // deleteCustom removes only rows that are not built in: 0 rows for "builtin", 1 for
        // "custom", leaving two.
        assertEquals(0, dao.deleteCustom("builtin"));
        assertEquals(1, dao.deleteCustom("custom"));
        assertEquals(2, dao.count());
        assertTrue(dao.byId("builtin").getBuiltIn());
    }

    @Test
    public void articlesInsertOnceAndQuery() {
        ArticleDao dao = db().articles();
        // Each new id gets a positive row id back.
        assertTrue(dao.insert(article("a1", "2026-03-01T08:00:00Z", "2026-03-01T09:00:00Z")) > 0);
        assertTrue(dao.insert(article("a2", "2026-03-02T08:00:00Z", "2026-03-02T09:00:00Z")) > 0);
        assertTrue(dao.insert(article("a3", "2026-03-05", "2026-03-05T07:00:00Z")) > 0);
        assertTrue(dao.insert(article("a4", "", "2026-03-06T07:00:00Z")) > 0);
        // a second insert of the same id keeps the first row and reports below 0
        assertTrue(dao.insert(article("a1", "2030-01-01", "2030-01-01T00:00:00Z")) < 0);
        assertEquals(4, dao.count());
        assertEquals("2026-03-01T08:00:00Z", dao.byId("a1").getPublishedAt());
        assertNull(dao.byId("none"));

        // Ordered by fetchedAt descending: a4 (03-06T07) and then a3 (03-05T07).
        List<ArticleEntity> latest = dao.latest(2);
        assertEquals(2, latest.size());
        assertEquals("a4", latest.get(0).getId());
        assertEquals("a3", latest.get(1).getId());

        // inclusive range on the date part of publishedAt, newest day first, empty dates skipped
        List<ArticleEntity> range = dao.recentByPublished("2026-03-02", "2026-03-05", 10);
        // From 2026-03-02 to 2026-03-05: a1 (03-01) is before the range, a4 has an empty
        // publishedAt, and a3's date-only value "2026-03-05" still falls inside.
        assertEquals(2, range.size());
        assertEquals("a3", range.get(0).getId());
        assertEquals("a2", range.get(1).getId());
        // Three rows match the wider range, but the limit of 1 cuts the result to one.
        assertEquals(1, dao.recentByPublished("2026-03-01", "2026-03-09", 1).size());
    }

    @Test
    public void usageAccumulatesPerDaySumsAMonthAndClearsADay() {
        UsageDao dao = db().usage();
        dao.add("2026-03-01", 100, 10, 0.5);
        dao.add("2026-03-01", 200, 20, 0.25);
        dao.add("2026-03-15", 1000, 100, 1.0);
        dao.add("2026-04-01", 7, 7, 7.0);
        UsageEntity day = dao.forDay("2026-03-01");
        // Two adds on the same day sum: 100 + 200 = 300 input, 10 + 20 = 30 output, 0.5 + 0.25 =
        // 0.75 cost.
        assertEquals(300, day.getInputTokens());
        assertEquals(30, day.getOutputTokens());
        assertEquals(0.75, day.getCostYuan(), 1e-9);
        // March totals: 300 + 1000 = 1300 input, 30 + 100 = 130 output, 0.75 + 1.0 = 1.75 cost.
        // The April row is left out.
        assertEquals(1300, dao.monthInput("2026-03"));
        assertEquals(130, dao.monthOutput("2026-03"));
        assertEquals(1.75, dao.monthCost("2026-03"), 1e-9);
        // A month with no rows sums to 0, not null.
        assertEquals(0, dao.monthInput("2025-12"));

        dao.clearDay("2026-03-01");
        assertNull(dao.forDay("2026-03-01"));
        // Clearing a day removes only that row: March keeps the 1000 from the 15th, and April is
        // untouched.
        assertEquals(1000, dao.monthInput("2026-03"));
        assertEquals(7, dao.forDay("2026-04-01").getInputTokens());
    }

    @Test
    public void versionOneFileGainsSubfieldAndKeepsRows() {
        // Builds by hand the version 1 layout (the same three tables, with no subfield column on
        // sources) and marks the file as version 1, so Room has to upgrade it on open instead of
        // creating a new file.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("synenex-local.db"), null);
        v1.execSQL("CREATE TABLE sources (id TEXT NOT NULL, name TEXT NOT NULL, url TEXT NOT NULL, type TEXT NOT NULL, topic TEXT NOT NULL, language TEXT NOT NULL, enabled INTEGER NOT NULL, builtIn INTEGER NOT NULL, minIntervalSeconds INTEGER NOT NULL, query TEXT NOT NULL, lastPolledAt TEXT NOT NULL, lastSuccessAt TEXT NOT NULL, lastError TEXT NOT NULL, etag TEXT NOT NULL, lastModified TEXT NOT NULL, PRIMARY KEY(id))");
        v1.execSQL("CREATE TABLE articles (id TEXT NOT NULL, url TEXT NOT NULL, title TEXT NOT NULL, sourceId TEXT NOT NULL, sourceName TEXT NOT NULL, language TEXT NOT NULL, topic TEXT NOT NULL, publishedAt TEXT NOT NULL, fetchedAt TEXT NOT NULL, content TEXT NOT NULL, contentHash TEXT NOT NULL, PRIMARY KEY(id))");
        v1.execSQL("CREATE TABLE model_usage (day TEXT NOT NULL, inputTokens INTEGER NOT NULL, outputTokens INTEGER NOT NULL, costYuan REAL NOT NULL, PRIMARY KEY(day))");
        v1.execSQL("INSERT INTO sources VALUES ('old', 'Old feed', 'https://example.org/rss', 'feed', 'econ', 'en', 0, 1, 1800, '', '', '', '', '', '')");
        v1.execSQL("INSERT INTO articles VALUES ('x', 'u', 't', 'old', 'Old feed', 'en', 'econ', '2026-01-01', '2026-01-01', 'c', 'h')");
        v1.setVersion(1);
        v1.close();

        SynenexDatabase db = db();
        SourceEntity old = db.sources().byId("old");
        assertEquals("Old feed", old.getName());
        assertEquals("", old.getSubfield());
        // Rows present before the upgrade keep their values; the new column reads as an empty
        // string.
        assertFalse(old.getEnabled());
        assertEquals(1800, old.getMinIntervalSeconds());
        assertEquals(1, db.articles().count());
        // After the upgrade, subfield takes writes like any other column.
        db.sources().insert(old.copy("old", "Old feed", "https://example.org/rss", "feed", "econ", "en", false, true, 1800, "", "", "", "", "", "", "macro"));
        assertEquals("macro", db.sources().byId("old").getSubfield());
    }

    @Test
    public void seedingMarksTheOneTimeMigrationDone() {
        SynenexDatabase.Companion.seedBuiltinSources(app);
        // Seeding sets the in-memory flag and also writes v040_done to the builtin_sync
        // preferences.
        assertTrue(BuiltinSources.initialized);
        assertTrue(app.getSharedPreferences("builtin_sync", 0).getBoolean("v040_done", false));
    }
}

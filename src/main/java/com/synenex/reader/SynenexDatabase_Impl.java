/*
 * Concrete database behind SynenexDatabase. It wires up three DAOs, each built on first use
 * through a DaoProvider whose index selects the factory method. It lists the tables sources,
 * articles and model_usage for clearing and for change tracking, and declares no auto-migrations
 * or auto-migration specs.
 */
package com.synenex.reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SynenexDatabase_Impl extends SynenexDatabase {
    // Each DAO is created lazily on first access.
    private final kotlin.Lazy _sourceDao = kotlin.LazyKt.lazy(new DaoProvider(this, 0));
    /**
     * Indexes 0, 1 and 2 must match the branches in DaoProvider.invoke; a mismatched index would return
     * the wrong DAO type, and the cast in the accessor would then throw ClassCastException.
     */
    private final kotlin.Lazy _articleDao = kotlin.LazyKt.lazy(new DaoProvider(this, 1));
    private final kotlin.Lazy _usageDao = kotlin.LazyKt.lazy(new DaoProvider(this, 2));

    @Override
    protected androidx.room.RoomOpenDelegate createOpenDelegate() {
        return new OpenDelegate(this);
    }

    public static ArticleDao_Impl createArticleDao(SynenexDatabase_Impl db) {
        return new ArticleDao_Impl(db);
    }

    public static RoomSourceDao createSourceDao(SynenexDatabase_Impl db) {
        return new RoomSourceDao(db);
    }

    public static UsageDaoImpl createUsageDao(SynenexDatabase_Impl db) {
        return new UsageDaoImpl(db);
    }

    @Override
    public final SourceDao sources() {
        return (SourceDao) _sourceDao.getValue();
    }

    @Override
    public final ArticleDao articles() {
        return (ArticleDao) _articleDao.getValue();
    }

    @Override
    public final UsageDao usage() {
        return (UsageDao) _usageDao.getValue();
    }

    @Override
    public void clearAllTables() {
        // The table names here and in createInvalidationTracker must stay in step; a table added
        // to the schema has to appear in both lists.
        performClear(false,
                "sources",
                "articles",
                "model_usage");
    }

    @Override
    public List<androidx.room.migration.Migration> createAutoMigrations(Map<kotlin.reflect.KClass<? extends androidx.room.migration.AutoMigrationSpec>, ? extends androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
        Intrinsics.checkNotNullParameter(autoMigrationSpecs, "autoMigrationSpecs");
        return new ArrayList();
    }

    @Override
    protected androidx.room.InvalidationTracker createInvalidationTracker() {
        LinkedHashMap shadowTablesMap = new LinkedHashMap();
        LinkedHashMap viewTables = new LinkedHashMap();
        return new androidx.room.InvalidationTracker(this, shadowTablesMap, viewTables, "sources", "articles", "model_usage");
    }

    @Override
    public Set<kotlin.reflect.KClass<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
        return new LinkedHashSet();
    }

    @Override
    protected Map<kotlin.reflect.KClass<?>, List<kotlin.reflect.KClass<?>>> getRequiredTypeConverterClasses() {
        LinkedHashMap map = new LinkedHashMap();
        // Every DAO interface gets the same emptyList() entry; a new DAO accessor would need its own
        // line here.
        map.put(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(SourceDao.class), CollectionsKt.emptyList());
        map.put(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(ArticleDao.class), CollectionsKt.emptyList());
        map.put(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(UsageDao.class), CollectionsKt.emptyList());
        return map;
    }

    /**
     * Schema version 2: creates, drops and validates the tables sources, articles and model_usage.
     * A version-1 file reaches this schema through AddSubfieldMigration before validation.
     */
    static final class OpenDelegate extends androidx.room.RoomOpenDelegate {
        private final SynenexDatabase_Impl db;

        OpenDelegate(SynenexDatabase_Impl db) {
            super(2, "f5b2fb783b645a2b8ce7c3ad77d2a368", "f5b2fb783b645a2b8ce7c3ad77d2a368");
            this.db = db;
        }

        @Override
        public void createAllTables(SQLiteConnection connection) {
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sources` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT NOT NULL, `topic` TEXT NOT NULL, `language` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `builtIn` INTEGER NOT NULL, `minIntervalSeconds` INTEGER NOT NULL, `query` TEXT NOT NULL, `lastPolledAt` TEXT NOT NULL, `lastSuccessAt` TEXT NOT NULL, `lastError` TEXT NOT NULL, `etag` TEXT NOT NULL, `lastModified` TEXT NOT NULL, `subfield` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `articles` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `language` TEXT NOT NULL, `topic` TEXT NOT NULL, `publishedAt` TEXT NOT NULL, `fetchedAt` TEXT NOT NULL, `content` TEXT NOT NULL, `contentHash` TEXT NOT NULL, PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `model_usage` (`day` TEXT NOT NULL, `inputTokens` INTEGER NOT NULL, `outputTokens` INTEGER NOT NULL, `costYuan` REAL NOT NULL, PRIMARY KEY(`day`))");
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f5b2fb783b645a2b8ce7c3ad77d2a368')");
        }

        @Override
        public void dropAllTables(SQLiteConnection connection) {
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sources`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `articles`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `model_usage`");
        }

        @Override
        public void onCreate(SQLiteConnection connection) {
        }

        @Override
        public void onOpen(SQLiteConnection connection) {
            db.internalInitInvalidationTracker(connection);
        }

        @Override
        public void onPreMigrate(SQLiteConnection connection) {
            DBUtil.dropFtsSyncTriggers(connection);
        }

        @Override
        public void onPostMigrate(SQLiteConnection connection) {
        }

        @Override
        public androidx.room.RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
            LinkedHashMap<String, TableInfo.Column> sourceColumns = new LinkedHashMap<>();
            String[] sourceNames = {"id", "name", "url", "type", "topic", "language", "enabled", "builtIn", "minIntervalSeconds", "query", "lastPolledAt", "lastSuccessAt", "lastError", "etag", "lastModified", "subfield"};
            for (String name : sourceNames) {
                String type = name.equals("enabled") || name.equals("builtIn") || name.equals("minIntervalSeconds") ? "INTEGER" : "TEXT";
                sourceColumns.put(name, new TableInfo.Column(name, type, true, name.equals("id") ? 1 : 0, name.equals("subfield") ? "''" : null, TableInfo.CREATED_FROM_ENTITY));
            }
            androidx.room.RoomOpenDelegate.ValidationResult result = validate(connection, "sources", "SourceEntity", sourceColumns);
            if (!result.isValid) {
                return result;
            }
            LinkedHashMap<String, TableInfo.Column> articleColumns = new LinkedHashMap<>();
            String[] articleNames = {"id", "url", "title", "sourceId", "sourceName", "language", "topic", "publishedAt", "fetchedAt", "content", "contentHash"};
            for (String name : articleNames) {
                articleColumns.put(name, new TableInfo.Column(name, "TEXT", true, name.equals("id") ? 1 : 0, null, TableInfo.CREATED_FROM_ENTITY));
            }
            result = validate(connection, "articles", "ArticleEntity", articleColumns);
            if (!result.isValid) {
                return result;
            }
            LinkedHashMap<String, TableInfo.Column> usageColumns = new LinkedHashMap<>();
            usageColumns.put("day", new TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
            usageColumns.put("inputTokens", new TableInfo.Column("inputTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            usageColumns.put("outputTokens", new TableInfo.Column("outputTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            usageColumns.put("costYuan", new TableInfo.Column("costYuan", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
            return validate(connection, "model_usage", "UsageEntity", usageColumns);
        }

        private static androidx.room.RoomOpenDelegate.ValidationResult validate(SQLiteConnection connection, String table, String entity, Map<String, TableInfo.Column> columns) {
            TableInfo expected = new TableInfo(table, columns, new LinkedHashSet<TableInfo.ForeignKey>(), new LinkedHashSet<TableInfo.Index>());
            TableInfo existing = TableInfo.read(connection, table);
            if (!expected.equals(existing)) {
                return new androidx.room.RoomOpenDelegate.ValidationResult(false, table + "(com.synenex.reader." + entity + ").\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
            return new androidx.room.RoomOpenDelegate.ValidationResult(true, null);
        }
    }
}

/*
 * Concrete database behind SynenexDatabase. It wires up three DAOs, each built on first use
 * through a DaoProvider whose index selects the factory method. It lists the tables sources,
 * articles and model_usage for clearing and for change tracking, and declares no auto-migrations
 * or auto-migration specs.
 */
package com.synenex.reader;

import B.B_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SynenexDatabase_Impl extends SynenexDatabase {
    // Each DAO is created lazily on first access.
    private final kotlin.Lazy _sourceDao = new N.k_2(new DaoProvider(this, 0));
    /**
     * Indexes 0, 1 and 2 must match the branches in DaoProvider.b; a mismatched index would return
     * the wrong DAO type, and the cast in the accessor would then throw ClassCastException.
     */
    private final kotlin.Lazy _articleDao = new N.k_2(new DaoProvider(this, 1));
    private final kotlin.Lazy _usageDao = new N.k_2(new DaoProvider(this, 2));

    @Override
    public androidx.room.Y_2 createOpenDelegate() {
        return new B_2(this);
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
    public List<androidx.room.migration.Migration> createAutoMigrations(Map<kotlin.reflect.KClass, Object> autoMigrationSpecs) {
        Intrinsics.checkNotNullParameter(autoMigrationSpecs, "autoMigrationSpecs");
        return new ArrayList();
    }

    @Override
    public androidx.room.p_2 createInvalidationTracker() {
        LinkedHashMap shadowTablesMap = new LinkedHashMap();
        LinkedHashMap viewTables = new LinkedHashMap();
        return new androidx.room.p_2(this, shadowTablesMap, viewTables, "sources", "articles", "model_usage");
    }

    @Override
    public Set<kotlin.reflect.KClass> getRequiredAutoMigrationSpecClasses() {
        return new LinkedHashSet();
    }

    @Override
    public Map<kotlin.reflect.KClass, List<kotlin.reflect.KClass>> getRequiredTypeConverterClasses() {
        LinkedHashMap map = new LinkedHashMap();
        // Every DAO interface gets the same CollectionsKt.emptyList() entry; a new DAO accessor would need its own
        // line here.
        map.put(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(SourceDao.class), CollectionsKt.emptyList());
        map.put(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(ArticleDao.class), CollectionsKt.emptyList());
        map.put(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(UsageDao.class), CollectionsKt.emptyList());
        return map;
    }
}

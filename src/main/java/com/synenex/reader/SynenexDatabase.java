/*
 * Abstract Room database exposing the article, source and usage DAOs; it also holds the version 1
 * to 2 migration and a volatile shared instance slot.
 */
package com.synenex.reader;

public abstract class SynenexDatabase extends androidx.room.RoomDatabase {
    static final AddSubfieldMigration migration12 = new AddSubfieldMigration(1, 2);
    static volatile SynenexDatabase instance;

    public static final BuiltinSourceSeeder Companion = new BuiltinSourceSeeder();

    public abstract ArticleDao articles();
    public abstract SourceDao sources();
    public abstract UsageDao usage();
}

/*
 * Abstract Room database exposing the article, source and usage DAOs; it also holds the version 1
 * to 2 migration and a volatile shared instance slot.
 */
package com.synenex.reader;

import android.content.Context;

public abstract class SynenexDatabase extends androidx.room.RoomDatabase {
    static final AddSubfieldMigration migration12 = new AddSubfieldMigration(1, 2);
    static volatile SynenexDatabase instance;

    public static final BuiltinSourceSeeder Companion = new BuiltinSourceSeeder();

    /** The static form Kotlin callers use; the shared instance comes from the companion. */
    public static SynenexDatabase getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public static void seedBuiltinSources(Context context) {
        Companion.seedBuiltinSources(context);
    }

    public abstract ArticleDao articles();
    public abstract SourceDao sources();
    public abstract UsageDao usage();
}

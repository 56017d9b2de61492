/*
 * Adds a subfield column to sources; the DEFAULT is what lets SQLite add a NOT NULL column to
 * existing rows.
 */
package com.synenex.reader;

import kotlin.jvm.internal.Intrinsics;

public final class AddSubfieldMigration extends androidx.room.migration.Migration {
    public AddSubfieldMigration(int from, int to) {
        super(from, to);
    }

    @Override
    public final void migrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("ALTER TABLE sources ADD COLUMN subfield TEXT NOT NULL DEFAULT ''");
    }
}

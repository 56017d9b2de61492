/*
 * Adds a subfield column to sources; the DEFAULT is what lets SQLite add a NOT NULL column to
 * existing rows.
 */
package com.synenex.reader;

public final class AddSubfieldMigration extends p.a_2 {
    public AddSubfieldMigration(int from, int to) {
        super(from, to);
    }

    @Override
    public final void b(t.a_2 db) {
        c0.h_2.e(db, "db");
        db.H("ALTER TABLE sources ADD COLUMN subfield TEXT NOT NULL DEFAULT ''");
    }
}

/*
 * Kotlin Function1 adapter with two uses. Kind 0 toggles the overlay in SettingsActivity using the
 * flag and the clicked view. Any other kind writes the flag into the enabled column of one sources
 * row, using the SQLiteConnection passed in.
 */
package com.synenex.reader;

import android.view.View;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SourceEnabledAction implements Function1 {
    public final Object subject;
    public final boolean flag;
    public final int kind;

    public SourceEnabledAction(int actionKind, Object subject, boolean flag) {
        this.kind = actionKind;
        this.flag = flag;
        this.subject = subject;
    }

    @Override
    public final Object invoke(Object invokeArg) {
        switch (this.kind) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) this.subject;
                View v = (View) invokeArg;
                SettingsActivity.toggleOverlay(this.flag, settingsActivity, v);
                return Unit.INSTANCE;
            default:
                // The flag is stored as the integer 1 or 0 in the enabled column.
                int enabledInt = this.flag ? 1 : 0;
                String sourceId = (String) this.subject;
                SQLiteConnection _connection = (SQLiteConnection) invokeArg;
                // Parameters bind by position: 1 is enabled and 2 is the source id. An id with no
                // matching row leaves the table unchanged.
                SQLiteStatement _stmt = _connection.prepare("UPDATE sources SET enabled = ? WHERE id = ?");
                try {
                    _stmt.bindLong(1, enabledInt);
                    _stmt.bindText(2, sourceId);
                    _stmt.step();
                    return Unit.INSTANCE;
                } finally {
                    // The finally block closes the statement even when binding or stepping throws.
                    _stmt.close();
                }
        }
    }
}

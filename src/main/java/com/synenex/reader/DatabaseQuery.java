/*
 * The usage table's queries, run on the connection Room hands in; the code picks one: 1 sums a
 * month's output tokens, 2 its input tokens, 4 its cost (the month is "yyyy-MM", matched against
 * the first seven characters of day), 3 deletes one day's row, 5 reads one day's row or null.
 */
package com.synenex.reader;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DatabaseQuery implements Function1 {
    /**
     * The key is bound as the one parameter of every query: a "yyyy-MM" month for codes 1, 2 and
     * 4, and a whole day value for codes 3 and 5.
     */
    public final String key;
    public final int code;

    public DatabaseQuery(String key, int code) {
        this.key = key;
        this.code = code;
    }

    @Override
    public final Object invoke(Object param) {
        SQLiteConnection db = (SQLiteConnection) param;
        Intrinsics.checkNotNullParameter(db, "_connection");
        // Any code other than 1 to 4 falls to the default branch, so 5 and every unknown code read
        // one day's row.
        switch (code) {
            case 1:
                // sum returns a boxed Long, so longValue unboxes it before the result is boxed
                // again as the Object return value.
                return sum(db, "SELECT COALESCE(SUM(outputTokens), 0) FROM model_usage WHERE substr(day, 1, 7) = ?").longValue();
            case 2:
                return sum(db, "SELECT COALESCE(SUM(inputTokens), 0) FROM model_usage WHERE substr(day, 1, 7) = ?").longValue();
            case 3: {
                SQLiteStatement st = db.prepare("DELETE FROM model_usage WHERE day = ?");
                try {
                    st.bindText(1, key);
                    st.step();
                    return Unit.INSTANCE;
                } finally {
                    st.close();
                }
            }
            case 4: {
                SQLiteStatement st = db.prepare("SELECT COALESCE(SUM(costYuan), 0.0) FROM model_usage WHERE substr(day, 1, 7) = ?");
                try {
                    st.bindText(1, key);
                    // COALESCE makes the aggregate yield one row even for a month without usage,
                    // so step() is true and 0.0 comes back; the fallback only covers a statement
                    // that yields no row.
                    return st.step() ? st.getDouble(0) : 0.0;
                } finally {
                    st.close();
                }
            }
            default: {
                SQLiteStatement st = db.prepare("SELECT * FROM model_usage WHERE day = ?");
                try {
                    st.bindText(1, key);
                    // Column indexes are resolved before stepping, so a missing column throws even
                    // when no row matches the day.
                    int idx_day = SQLiteStatementUtil.getColumnIndexOrThrow(st, "day");
                    int idx_inputTokens = SQLiteStatementUtil.getColumnIndexOrThrow(st, "inputTokens");
                    int idx_outputTokens = SQLiteStatementUtil.getColumnIndexOrThrow(st, "outputTokens");
                    int idx_costYuan = SQLiteStatementUtil.getColumnIndexOrThrow(st, "costYuan");
                    // No row for the day gives null, which getUsageForDay turns into zero tokens
                    // and zero cost.
                    if (!st.step()) {
                        return null;
                    }
                    // Only the first matching row is read.
                    return new UsageEntity(st.getText(idx_day), st.getLong(idx_inputTokens), st.getLong(idx_outputTokens), st.getDouble(idx_costYuan));
                } finally {
                    st.close();
                }
            }
        }
    }

    private Long sum(SQLiteConnection db, String sql) {
        SQLiteStatement st = db.prepare(sql);
        try {
            st.bindText(1, key);
            // As with cost, COALESCE means a month without rows returns 0 from the row itself.
            return st.step() ? st.getLong(0) : 0L;
        } finally {
            st.close();
        }
    }
}

/*
 * Reads up to limit articles fetched on the given day (the first ten characters of fetchedAt), the
 * latest fetched first.
 */
package queries;

import java.util.List;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.synenex.reader.ArticleEntity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs as a query function on a Room SQLite connection: binds the day and the limit into one
 * SELECT, maps every row through ArticleRows.read, and closes the statement in the finally block
 * whether reading succeeds or throws.
 */
public final class ArticleForDayQuery implements Function1<SQLiteConnection, List<ArticleEntity>> {
    public final String day;
    public final int limit;
    public final int kind;

    public ArticleForDayQuery(String day, int limit, int kind) {
        this.day = day;
        this.limit = limit;
        this.kind = kind;
    }

    @Override
    public List<ArticleEntity> invoke(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "_connection");
        // The comparison is on text, so day must be written as yyyy-MM-dd: a fetchedAt of
        // "2026-03-05T07:00:00Z" gives "2026-03-05". Sorting the text descending follows time
        // order only while every stored timestamp uses this same ISO form.
        SQLiteStatement st = connection.prepare("SELECT * FROM articles WHERE substr(fetchedAt, 1, 10) = ? ORDER BY fetchedAt DESC LIMIT ?");
        try {
            st.bindText(1, day);
            // SQLite reads a negative LIMIT as no limit at all, and zero returns an empty list.
            st.bindLong(2, limit);
            return ArticleRows.read(st);
        } finally {
            st.close();
        }
    }
}

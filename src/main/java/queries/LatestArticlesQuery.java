/*
 * Reads up to limit articles, the latest fetched first.
 */
package queries;

import java.util.List;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.synenex.reader.ArticleEntity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs as a query function on a Room SQLite connection: binds the limit into one SELECT ordered by
 * fetch time, maps the rows through ArticleRows.read, and closes the statement in the finally
 * block.
 */
public final class LatestArticlesQuery implements Function1<SQLiteConnection, List<ArticleEntity>> {
    public final int limit;
    public final int kind;

    public LatestArticlesQuery(int limit, int kind) {
        this.limit = limit;
        this.kind = kind;
    }

    @Override
    public List<ArticleEntity> invoke(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "_connection");
        // The sort is on text. DatabaseTest's latest(2) returns a4 and then a3 because
        // "2026-03-06T07…" and "2026-03-05T07…" are the two greatest fetchedAt strings.
        SQLiteStatement st = connection.prepare("SELECT * FROM articles ORDER BY fetchedAt DESC LIMIT ?");
        try {
            st.bindLong(1, limit);
            return ArticleRows.read(st);
        } finally {
            st.close();
        }
    }
}

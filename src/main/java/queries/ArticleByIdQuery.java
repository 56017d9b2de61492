/*
 * Reads the article with the given id, or null when there is none.
 */
package queries;

import java.util.List;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.synenex.reader.ArticleEntity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs as a query function on a Room SQLite connection: prepares a lookup of one article by id,
 * binds the id, maps the rows through ArticleRows.read, and closes the statement in the finally
 * block even when binding or reading throws.
 */
public final class ArticleByIdQuery implements Function1<SQLiteConnection, ArticleEntity> {
    public final String id;
    public final int kind;

    public ArticleByIdQuery(String id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    @Override
    public ArticleEntity invoke(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "_connection");
        SQLiteStatement st = connection.prepare("SELECT * FROM articles WHERE id = ?");
        try {
            st.bindText(1, id);
            List<ArticleEntity> rows = ArticleRows.read(st);
            // id is the primary key of the articles table, so at most one row comes back; an empty
            // list turns into null, which DatabaseTest's byId("none") check relies on.
            return rows.isEmpty() ? null : rows.get(0);
        } finally {
            st.close();
        }
    }
}

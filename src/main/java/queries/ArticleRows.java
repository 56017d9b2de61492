/*
 * Maps every row of an articles query to an ArticleEntity, looking the columns up by name once.
 */
package queries;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.synenex.reader.ArticleEntity;

/**
 * Turns a prepared, already bound articles statement into entities for the query classes: it
 * resolves every column position from the statement once, then steps through the result and builds
 * one ArticleEntity per row.
 */
final class ArticleRows {
    private ArticleRows() {
    }

    static List<ArticleEntity> read(SQLiteStatement st) {
        // Each lookup throws when its column is missing from the result, so a SELECT that leaves
        // out a column fails before any row is read. The indexes come from the names rather than
        // fixed positions, so the SELECT * column order does not matter.
        int idx_id = SQLiteStatementUtil.getColumnIndexOrThrow(st, "id");
        int idx_url = SQLiteStatementUtil.getColumnIndexOrThrow(st, "url");
        int idx_title = SQLiteStatementUtil.getColumnIndexOrThrow(st, "title");
        int idx_sourceId = SQLiteStatementUtil.getColumnIndexOrThrow(st, "sourceId");
        int idx_sourceName = SQLiteStatementUtil.getColumnIndexOrThrow(st, "sourceName");
        int idx_language = SQLiteStatementUtil.getColumnIndexOrThrow(st, "language");
        int idx_topic = SQLiteStatementUtil.getColumnIndexOrThrow(st, "topic");
        int idx_publishedAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "publishedAt");
        int idx_fetchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "fetchedAt");
        int idx_content = SQLiteStatementUtil.getColumnIndexOrThrow(st, "content");
        int idx_contentHash = SQLiteStatementUtil.getColumnIndexOrThrow(st, "contentHash");
        ArrayList<ArticleEntity> list = new ArrayList<>();
        // step() moves to the next row and returns false after the last one; an empty result gives
        // an empty list, never null.
        while (st.step()) {
            // The arguments follow the ArticleEntity constructor order (id, url, title, sourceId,
            // sourceName, language, topic, publishedAt, fetchedAt, content, contentHash), the same
            // order InsertAdapter binds.
            list.add(new ArticleEntity(st.getText(idx_id), st.getText(idx_url), st.getText(idx_title), st.getText(idx_sourceId), st.getText(idx_sourceName), st.getText(idx_language), st.getText(idx_topic), st.getText(idx_publishedAt), st.getText(idx_fetchedAt), st.getText(idx_content), st.getText(idx_contentHash)));
        }
        return list;
    }
}

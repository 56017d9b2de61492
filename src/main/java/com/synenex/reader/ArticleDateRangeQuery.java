/*
 * Runs a date-range article query on the connection it is given and maps every row to an
 * ArticleEntity, returning them in a list. The constructor takes the start date first, then the
 * limit, then the end date.
 */
package com.synenex.reader;

import java.util.ArrayList;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import kotlin.jvm.internal.Intrinsics;

public final class ArticleDateRangeQuery implements kotlin.jvm.functions.Function1 {
    public final String startDate;
    public final String endDate;
    public final int limit;

    public ArticleDateRangeQuery(String startDate, int limit, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.limit = limit;
    }

    @Override
    public final Object invoke(Object param) {
        String start = startDate;
        String end = endDate;
        SQLiteConnection db = (SQLiteConnection) param;
        int lim = limit;
        Intrinsics.checkNotNullParameter(db, "_connection");
        // The first ten characters of publishedAt are compared as text, inclusive at both ends, so
        // the range is chronological only when those characters hold a fixed-width date written
        // largest unit first. Rows with an empty publishedAt are skipped, and within one day the
        // later fetchedAt comes first.
        SQLiteStatement st = db.prepare("SELECT * FROM articles WHERE publishedAt != '' AND substr(publishedAt, 1, 10) >= ? AND substr(publishedAt, 1, 10) <= ? ORDER BY substr(publishedAt, 1, 10) DESC, fetchedAt DESC LIMIT ?");
        try {
            // Placeholders are bound in order: the start to 1, the end to 2 and the limit to 3.
            int i = 1;
            st.bindText(i, start);
            i++;
            st.bindText(i, end);
            i++;
            st.bindLong(i, lim);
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
            ArrayList list = new ArrayList();
            while (st.step()) {
                list.add(new ArticleEntity(st.getText(idx_id), st.getText(idx_url), st.getText(idx_title), st.getText(idx_sourceId), st.getText(idx_sourceName), st.getText(idx_language), st.getText(idx_topic), st.getText(idx_publishedAt), st.getText(idx_fetchedAt), st.getText(idx_content), st.getText(idx_contentHash)));
            }
            return list;
        } finally {
            // Runs even when binding or reading a row throws, so the statement is always released.
            st.close();
        }
    }
}

/*
 * Implements ArticleDao by wrapping each query in an object that captures its arguments. It hands
 * that object, with the database, to DBUtil.performBlocking, and each method casts the boxed result back to the
 * interface's return type. The read methods pass the flags true, false, and the single insert
 * passes false, true. String arguments go through Intrinsics.checkNotNullParameter with their parameter names before any
 * query is built.
 */
package com.synenex.reader;

import java.util.List;
import androidx.room.util.DBUtil;
import kotlin.jvm.internal.Intrinsics;

public final class ArticleDao_Impl implements ArticleDao {
    public final SynenexDatabase_Impl db;
    public final queries.InsertAdapter insertionAdapter;

    public ArticleDao_Impl(SynenexDatabase_Impl databaseImpl) {
        Intrinsics.checkNotNullParameter(databaseImpl, "__db");
        this.db = databaseImpl;
        this.insertionAdapter = new queries.InsertAdapter(7);
    }


    @Override  // com.synenex.reader.ArticleDao
    public final ArticleEntity byId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return (ArticleEntity)DBUtil.performBlocking(this.db, true, false, new queries.ArticleByIdQuery(id, 28));
    }

    @Override  // com.synenex.reader.ArticleDao
    public final int count() {
        // The result is cast to Number rather than to a specific box type, then narrowed with
        // intValue.
        Object result = DBUtil.performBlocking(this.db, true, false, new DispatchFunction(17));
        return ((Number)result).intValue();
    }

    @Override  // com.synenex.reader.ArticleDao
    public final List forDay(String date, int limit) {
        Intrinsics.checkNotNullParameter(date, "date");
        return (List)DBUtil.performBlocking(this.db, true, false, new queries.ArticleForDayQuery(date, limit, 4));
    }

    @Override  // com.synenex.reader.ArticleDao
    public final long insert(ArticleEntity article) {
        Intrinsics.checkNotNullParameter(article, "article");
        return ((Number)DBUtil.performBlocking(this.db, false, true, new app.work.constraints.ActionLambda(9, this, article))).longValue();
    }

    @Override  // com.synenex.reader.ArticleDao
    public final List latest(int limit) {
        return (List)DBUtil.performBlocking(this.db, true, false, new queries.LatestArticlesQuery(limit, 2));
    }

    @Override  // com.synenex.reader.ArticleDao
    public final List recentByPublished(String fromDate, String toDate, int limit) {
        Intrinsics.checkNotNullParameter(fromDate, "fromDate");
        Intrinsics.checkNotNullParameter(toDate, "toDate");
        // The range query takes fromDate, limit, toDate, which is a different argument order from
        // this method's; keep that order when editing either side.
        return (List)DBUtil.performBlocking(this.db, true, false, new ArticleDateRangeQuery(fromDate, limit, toDate));
    }
}

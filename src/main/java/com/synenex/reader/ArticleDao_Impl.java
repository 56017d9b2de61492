/*
 * Implements ArticleDao by wrapping each query in an object that captures its arguments. It hands
 * that object, with the database, to a.a_2.r, and each method casts the boxed result back to the
 * interface's return type. The read methods pass the flags true, false, and the single insert
 * passes false, true. String arguments go through c0.h_2.e with their parameter names before any
 * query is built.
 */
package com.synenex.reader;

import java.util.List;

public final class ArticleDao_Impl implements ArticleDao {
    public final SynenexDatabase_Impl db;
    public final queries.StatementCache insertionAdapter;

    public ArticleDao_Impl(SynenexDatabase_Impl synenexDatabase_Impl) {
        c0.h_2.e(synenexDatabase_Impl, "__db");
        this.db = synenexDatabase_Impl;
        this.insertionAdapter = new queries.StatementCache(7);
    }


    @Override  // com.synenex.reader.ArticleDao
    public final ArticleEntity byId(String id) {
        c0.h_2.e(id, "id");
        return (ArticleEntity)a.a_2.r(this.db, true, false, new queries.ArticleByIdQuery(id, 28));
    }

    @Override  // com.synenex.reader.ArticleDao
    public final int count() {
        // The result is cast to Number rather than to a specific box type, then narrowed with
        // intValue.
        Object result = a.a_2.r(this.db, true, false, new HashUtils.IntFunction(17));
        return ((Number)result).intValue();
    }

    @Override  // com.synenex.reader.ArticleDao
    public final List forDay(String date, int limit) {
        c0.h_2.e(date, "date");
        return (List)a.a_2.r(this.db, true, false, new queries.ArticleForDayQuery(date, limit, 4));
    }

    @Override  // com.synenex.reader.ArticleDao
    public final long insert(ArticleEntity article) {
        c0.h_2.e(article, "article");
        return ((Number)a.a_2.r(this.db, false, true, new app.work.constraints.ActionLambda(9, this, article))).longValue();
    }

    @Override  // com.synenex.reader.ArticleDao
    public final List latest(int limit) {
        return (List)a.a_2.r(this.db, true, false, new queries.LatestArticlesQuery(limit, 2));
    }

    @Override  // com.synenex.reader.ArticleDao
    public final List recentByPublished(String fromDate, String toDate, int limit) {
        c0.h_2.e(fromDate, "fromDate");
        c0.h_2.e(toDate, "toDate");
        // The range query takes fromDate, limit, toDate, which is a different argument order from
        // this method's; keep that order when editing either side.
        return (List)a.a_2.r(this.db, true, false, new ArticleDateRangeQuery(fromDate, limit, toDate));
    }
}

/*
 * Article storage contract: insert, fetch by id, lists capped by a limit (by day, latest, or by
 * publish date between two days, both included), and a row count.
 */
package com.synenex.reader;

import java.util.List;

public interface ArticleDao {
    long insert(ArticleEntity article);

    ArticleEntity byId(String articleId);

    List<ArticleEntity> forDay(String day, int limit);

    List<ArticleEntity> latest(int limit);

    List<ArticleEntity> recentByPublished(String fromPublished, String toPublished, int limit);

    int count();
}

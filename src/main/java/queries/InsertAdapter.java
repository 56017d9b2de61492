/*
 * Room insert adapters for the app's entities; the kind picks the entity: 7 inserts an
 * ArticleEntity and keeps an existing row with the same id (the insert then reports -1), 10 writes
 * a UsageEntity and replaces the day's row.
 */
package queries;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.synenex.reader.ArticleEntity;
import com.synenex.reader.UsageEntity;

/**
 * Gives Room's EntityInsertAdapter both the SQL and the parameter binding for two tables.
 * createQuery and bind switch on the same kind field, so the placeholders that bind fills line up
 * with the column list of the chosen statement.
 */
public final class InsertAdapter extends EntityInsertAdapter<Object> {
    public final int kind;

    public InsertAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        // Only 7 picks the articles insert; every other kind, not just 10, falls through to the
        // usage statement.
        switch (kind) {
            case 7:
                return "INSERT OR IGNORE INTO `articles` (`id`,`url`,`title`,`sourceId`,`sourceName`,`language`,`topic`,`publishedAt`,`fetchedAt`,`content`,`contentHash`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            default:
                // REPLACE overwrites the whole row stored under that day key, so the values bound
                // here are what the row holds afterwards, not amounts added to it.
                return "INSERT OR REPLACE INTO `model_usage` (`day`,`inputTokens`,`outputTokens`,`costYuan`) VALUES (?,?,?,?)";
        }
    }

    @Override
    protected void bind(SQLiteStatement statement, Object entity) {
        switch (kind) {
            case 7: {
                // If kind and the entity's class disagree, this cast throws ClassCastException
                // before anything is bound.
                ArticleEntity article = (ArticleEntity) entity;
                // Placeholder positions 1 to 11 follow the column list in createQuery; reordering
                // either one without the other writes values into the wrong columns.
                statement.bindText(1, article.getId());
                statement.bindText(2, article.getUrl());
                statement.bindText(3, article.getTitle());
                statement.bindText(4, article.getSourceId());
                statement.bindText(5, article.getSourceName());
                statement.bindText(6, article.getLanguage());
                statement.bindText(7, article.getTopic());
                statement.bindText(8, article.getPublishedAt());
                statement.bindText(9, article.getFetchedAt());
                statement.bindText(10, article.getContent());
                statement.bindText(11, article.getContentHash());
                return;
            }
            default: {
                // The default branch assumes a UsageEntity for any kind other than 7.
                UsageEntity usage = (UsageEntity) entity;
                statement.bindText(1, usage.getDay());
                statement.bindLong(2, usage.getInputTokens());
                statement.bindLong(3, usage.getOutputTokens());
                statement.bindDouble(4, usage.getCostYuan());
            }
        }
    }
}

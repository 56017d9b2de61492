/*
 * Room implementation of SourceDao. The lists and the count run DispatchFunction kinds 11-13 and
 * setEnabled runs SourceEnabledAction; insert replaces a row with the same id, so re-inserting a
 * stored source updates it, and deleteCustom removes only a source the user added.
 */
package com.synenex.reader;

import java.util.List;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class RoomSourceDao implements SourceDao {
    public final SynenexDatabase_Impl db;
    private final EntityInsertAdapter<SourceEntity> insertAdapter;
    private final EntityDeleteOrUpdateAdapter<SourceEntity> updateAdapter;

    public RoomSourceDao(SynenexDatabase_Impl db) {
        Intrinsics.checkNotNullParameter(db, "__db");
        this.db = db;
        this.insertAdapter = new EntityInsertAdapter<SourceEntity>() {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `sources` (`id`,`name`,`url`,`type`,`topic`,`language`,`enabled`,`builtIn`,`minIntervalSeconds`,`query`,`lastPolledAt`,`lastSuccessAt`,`lastError`,`etag`,`lastModified`,`subfield`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, SourceEntity entity) {
                bindSource(statement, entity);
            }
        };
        this.updateAdapter = new EntityDeleteOrUpdateAdapter<SourceEntity>() {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `sources` SET `id` = ?,`name` = ?,`url` = ?,`type` = ?,`topic` = ?,`language` = ?,`enabled` = ?,`builtIn` = ?,`minIntervalSeconds` = ?,`query` = ?,`lastPolledAt` = ?,`lastSuccessAt` = ?,`lastError` = ?,`etag` = ?,`lastModified` = ?,`subfield` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SQLiteStatement statement, SourceEntity entity) {
                bindSource(statement, entity);
                statement.bindText(17, entity.getId());
            }
        };
    }

    static void bindSource(SQLiteStatement statement, SourceEntity entity) {
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getUrl());
        statement.bindText(4, entity.getType());
        statement.bindText(5, entity.getTopic());
        statement.bindText(6, entity.getLanguage());
        statement.bindLong(7, entity.getEnabled() ? 1L : 0L);
        statement.bindLong(8, entity.getBuiltIn() ? 1L : 0L);
        statement.bindLong(9, entity.getMinIntervalSeconds());
        statement.bindText(10, entity.getQuery());
        statement.bindText(11, entity.getLastPolledAt());
        statement.bindText(12, entity.getLastSuccessAt());
        statement.bindText(13, entity.getLastError());
        statement.bindText(14, entity.getEtag());
        statement.bindText(15, entity.getLastModified());
        statement.bindText(16, entity.getSubfield());
    }

    @Override
    public List<SourceEntity> all() {
        return (List<SourceEntity>) DBUtil.performBlocking(this.db, true, false, new DispatchFunction(11));
    }

    @Override
    public SourceEntity byId(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return DBUtil.performBlocking(this.db, true, false, connection -> {
            SQLiteStatement st = connection.prepare("SELECT * FROM sources WHERE id = ?");
            try {
                st.bindText(1, id);
                int idx_id = SQLiteStatementUtil.getColumnIndexOrThrow(st, "id");
                int idx_name = SQLiteStatementUtil.getColumnIndexOrThrow(st, "name");
                int idx_url = SQLiteStatementUtil.getColumnIndexOrThrow(st, "url");
                int idx_type = SQLiteStatementUtil.getColumnIndexOrThrow(st, "type");
                int idx_topic = SQLiteStatementUtil.getColumnIndexOrThrow(st, "topic");
                int idx_language = SQLiteStatementUtil.getColumnIndexOrThrow(st, "language");
                int idx_enabled = SQLiteStatementUtil.getColumnIndexOrThrow(st, "enabled");
                int idx_builtIn = SQLiteStatementUtil.getColumnIndexOrThrow(st, "builtIn");
                int idx_minIntervalSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(st, "minIntervalSeconds");
                int idx_query = SQLiteStatementUtil.getColumnIndexOrThrow(st, "query");
                int idx_lastPolledAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastPolledAt");
                int idx_lastSuccessAt = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastSuccessAt");
                int idx_lastError = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastError");
                int idx_etag = SQLiteStatementUtil.getColumnIndexOrThrow(st, "etag");
                int idx_lastModified = SQLiteStatementUtil.getColumnIndexOrThrow(st, "lastModified");
                int idx_subfield = SQLiteStatementUtil.getColumnIndexOrThrow(st, "subfield");
                if (!st.step()) {
                    return null;
                }
                return new SourceEntity(
                        st.getText(idx_id), st.getText(idx_name), st.getText(idx_url),
                        st.getText(idx_type), st.getText(idx_topic), st.getText(idx_language),
                        ((int) st.getLong(idx_enabled)) != 0, ((int) st.getLong(idx_builtIn)) != 0,
                        st.getLong(idx_minIntervalSeconds), st.getText(idx_query),
                        st.getText(idx_lastPolledAt), st.getText(idx_lastSuccessAt),
                        st.getText(idx_lastError), st.getText(idx_etag),
                        st.getText(idx_lastModified), st.getText(idx_subfield));
            } finally {
                st.close();
            }
        });
    }

    @Override
    public List<SourceEntity> enabled() {
        return (List<SourceEntity>) DBUtil.performBlocking(this.db, true, false, new DispatchFunction(12));
    }

    @Override
    public void insertAll(List<SourceEntity> sources) {
        Intrinsics.checkNotNullParameter(sources, "sources");
        DBUtil.performBlocking(this.db, false, true, connection -> {
            insertAdapter.insert(connection, sources);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void insert(SourceEntity source) {
        Intrinsics.checkNotNullParameter(source, "source");
        DBUtil.performBlocking(this.db, false, true, connection -> {
            insertAdapter.insert(connection, source);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void update(SourceEntity source) {
        Intrinsics.checkNotNullParameter(source, "source");
        DBUtil.performBlocking(this.db, false, true, connection -> {
            updateAdapter.handle(connection, source);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void setEnabled(String id, boolean enabled) {
        Intrinsics.checkNotNullParameter(id, "id");
        DBUtil.performBlocking(this.db, false, true, new SourceEnabledAction(1, id, enabled));
    }

    @Override
    public int count() {
        return ((Number) DBUtil.performBlocking(this.db, true, false, new DispatchFunction(13))).intValue();
    }

    @Override
    public int deleteCustom(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return DBUtil.performBlocking(this.db, false, true, connection -> {
            SQLiteStatement st = connection.prepare("DELETE FROM sources WHERE id = ? AND builtIn = 0");
            try {
                st.bindText(1, id);
                st.step();
            } finally {
                st.close();
            }
            return androidx.room.util.SQLiteConnectionUtil.getTotalChangedRows(connection);
        });
    }
}

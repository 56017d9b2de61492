/*
 * The write blocks the DAOs run inside a Room transaction; the kind picks one: 9 inserts an article
 * through ArticleDao_Impl's adapter and returns the new row id (-1 when the id is already there),
 * 16 saves a usage row through UsageDaoImpl's adapter.
 */
package app.work.constraints;

import androidx.sqlite.SQLiteConnection;

import com.synenex.reader.ArticleDao_Impl;
import com.synenex.reader.ArticleEntity;
import com.synenex.reader.UsageDaoImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ActionLambda implements Function1<SQLiteConnection, Object> {
    public final int kind;
    public final Object dao;
    public final Object value;

    public ActionLambda(int kind, Object dao, Object value) {
        this.kind = kind;
        this.dao = dao;
        this.value = value;
    }

    @Override
    public Object invoke(SQLiteConnection connection) {
        Intrinsics.checkNotNullParameter(connection, "_connection");
        switch (kind) {
            case 9:
                return ((ArticleDao_Impl) dao).insertionAdapter.insertAndReturnId(connection, (ArticleEntity) value);
            default:
                ((UsageDaoImpl) dao).insertionAdapter.insert(connection, value);
                return Unit.INSTANCE;
        }
    }
}

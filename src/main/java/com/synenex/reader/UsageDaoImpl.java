/*
 * Implements UsageDao by passing the database, two flags and an action object to DBUtil.performBlocking for each
 * method. Reads pass true, false and writes pass false, true. Most queries are DatabaseQuery
 * objects told apart by the numeric code next to the day or month.
 */
package com.synenex.reader;

import kotlin.jvm.internal.Intrinsics;
import androidx.room.util.DBUtil;

public final class UsageDaoImpl implements UsageDao {
    public final SynenexDatabase_Impl database;
    public final queries.InsertAdapter insertionAdapter;

    public UsageDaoImpl(SynenexDatabase_Impl database) {
        Intrinsics.checkNotNullParameter(database, "__db");
        this.database = database;
        this.insertionAdapter = new queries.InsertAdapter(10);
    }

    @Override
    public final void add(String day, long input, long output, double cost) {
        Intrinsics.checkNotNullParameter(day, "day");
        // add reads the day's record through forDay and then writes through save, both on this
        // same DAO.
        DBUtil.performBlocking(this.database, false, true, new UsageSaveAction(this, day, input, output, cost));
    }

    @Override
    public final void clearDay(String day) {
        Intrinsics.checkNotNullParameter(day, "day");
        DBUtil.performBlocking(this.database, false, true, new DatabaseQuery(day, 3));
    }

    @Override
    public final UsageEntity forDay(String day) {
        Intrinsics.checkNotNullParameter(day, "day");
        // The result is cast straight to UsageEntity. Month totals below are cast to Number and
        // then converted.
        return (UsageEntity) DBUtil.performBlocking(this.database, true, false, new DatabaseQuery(day, 5));
    }

    @Override
    public final double monthCost(String month) {
        Intrinsics.checkNotNullParameter(month, "month");
        return ((Number) DBUtil.performBlocking(this.database, true, false, new DatabaseQuery(month, 4))).doubleValue();
    }

    @Override
    public final long monthInput(String month) {
        Intrinsics.checkNotNullParameter(month, "month");
        return ((Number) DBUtil.performBlocking(this.database, true, false, new DatabaseQuery(month, 2))).longValue();
    }

    @Override
    public final long monthOutput(String month) {
        Intrinsics.checkNotNullParameter(month, "month");
        return ((Number) DBUtil.performBlocking(this.database, true, false, new DatabaseQuery(month, 1))).longValue();
    }

    @Override
    public final void save(UsageEntity value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Saving goes through ActionLambda with code 16 and this DAO instead of a DatabaseQuery.
        DBUtil.performBlocking(this.database, false, true, new app.work.constraints.ActionLambda(16, this, value));
    }
}

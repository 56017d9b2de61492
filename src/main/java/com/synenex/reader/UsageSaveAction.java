/*
 * Adds token and cost deltas to one day's usage record, starting from zero when that day has no
 * record yet.
 */
package com.synenex.reader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class UsageSaveAction implements Function1 {
    public final UsageDaoImpl dao;
    public final String day;
    public final long inputDelta;
    public final long outputDelta;
    public final double costDelta;

    public UsageSaveAction(UsageDaoImpl dao, String day, long inputDelta, long outputDelta, double costDelta) {
        this.dao = dao;
        this.day = day;
        this.inputDelta = inputDelta;
        this.outputDelta = outputDelta;
        this.costDelta = costDelta;
    }

    @Override
    public final Object invoke(Object unusedConnection) {
        // The invoke argument is otherwise ignored, but it must not be null.
        Intrinsics.checkNotNullParameter(unusedConnection, "<unused var>");
        String day = this.day;
        Intrinsics.checkNotNullParameter(day, "day");
        UsageDaoImpl dao = this.dao;
        UsageEntity usageRecord = dao.forDay(day);
        // Each total is the stored value plus its delta. For example, 1200 stored input tokens
        // plus an inputDelta of 300 saves 1500. There is no sign check, so a negative delta lowers
        // the totals.
        long newInput = (usageRecord != null ? usageRecord.getInputTokens() : 0L) + this.inputDelta;
        long newOutput = (usageRecord != null ? usageRecord.getOutputTokens() : 0L) + this.outputDelta;
        double newCost = (usageRecord != null ? usageRecord.getCostYuan() : 0.0) + this.costDelta;
        dao.save(new UsageEntity(day, newInput, newOutput, newCost));
        return Unit.INSTANCE;
    }
}

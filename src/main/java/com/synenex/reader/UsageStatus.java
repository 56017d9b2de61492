/*
 * Immutable value holding input and output token counts and the day and month costs, with
 * field-by-field equality, a matching hash and a readable string form.
 */
package com.synenex.reader;

public final class UsageStatus {
    public final long inputTokens;
    public final long outputTokens;
    public final double dayCost;
    public final double monthCost;
    public UsageStatus(long inputTokens, long outputTokens, double dayCost, double monthCost) {
        this.inputTokens = inputTokens; this.outputTokens = outputTokens; this.dayCost = dayCost; this.monthCost = monthCost;
    }
    /**
     * Costs are compared with Double.compare, so two NaN costs count as equal while 0.0 and -0.0
     * do not; this keeps equals consistent with Double.hashCode below.
     */
    @Override public final boolean equals(Object o) {
        if (this == o) return true; if (!(o instanceof UsageStatus)) return false;
        UsageStatus s = (UsageStatus) o;
        if (inputTokens != s.inputTokens) return false; if (outputTokens != s.outputTokens) return false;
        if (Double.compare(dayCost, s.dayCost) != 0) return false; if (Double.compare(monthCost, s.monthCost) != 0) return false;
        return true;
    }
    /**
     * Folds the four fields in declaration order with the usual multiplier of 31.
     */
    @Override public final int hashCode() {
        int r = Long.hashCode(inputTokens); r = 31*r+Long.hashCode(outputTokens); r = 31*r+Double.hashCode(dayCost); r = 31*r+Double.hashCode(monthCost); return r;
    }
    @Override public final String toString() { return "UsageStatus(inputTokens="+inputTokens+", outputTokens="+outputTokens+", dayCost="+dayCost+", monthCost="+monthCost+")"; }
}

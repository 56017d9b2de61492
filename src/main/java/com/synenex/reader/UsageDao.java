/*
 * Declares per-day token and cost usage operations, plus monthly totals queried by a month string.
 */
package com.synenex.reader;

public interface UsageDao {
    long monthInput(String month);

    long monthOutput(String month);

    double monthCost(String month);

    UsageEntity forDay(String day);

    void save(UsageEntity usage);

    void add(String day, long input, long output, double cost);

    void clearDay(String day);
}

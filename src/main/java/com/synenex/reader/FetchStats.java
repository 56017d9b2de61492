/*
 * Counts of one collection run, shared by its source tasks and updated under lock: failedSources
 * maps a source id to its error message (in insertion order); added, duplicates, filtered and
 * throttled count articles stored, already present, unreadable and cut off by the per-source limit.
 */
package com.synenex.reader;

import java.util.LinkedHashMap;

public final class FetchStats {
    public final LinkedHashMap failedSources;
    public final Object lock;
    public int added;
    public int duplicates;
    public int filtered;
    public int throttled;

    public FetchStats() {
        this.lock = new Object();
        this.failedSources = new LinkedHashMap();
    }
}

/*
 * The built-in feed catalogue that BuiltinSourceSeeder syncs into the sources table, with the lock
 * and the once-per-process flag the seeder uses. The code holds no readable catalogue, so
 * buildFeedSources returns an empty list and only user-added sources exist.
 */
package com.synenex.reader;

import java.util.ArrayList;
import java.util.List;

public final class BuiltinSources {
    public static final Object initLock = new Object();
    public static volatile boolean initialized;

    private BuiltinSources() {
    }

    public static List<BuiltinSpec> buildFeedSources() {
        return new ArrayList<>();
    }
}

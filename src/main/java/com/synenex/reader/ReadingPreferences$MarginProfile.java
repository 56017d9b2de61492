/*
 * Margin presets for the reading view, each with a label and two integer sizes, v and h; the
 * entries list is built once from values().
 */
package com.synenex.reader;

public enum ReadingPreferences$MarginProfile {
    COMPACT("紧凑（贴边）", 8, 12),
    STANDARD("标准", 12, 16),
    COMFORTABLE("宽松", 20, 22);

    private static final U.a_2 ENTRIES = v0.b_2.o(ReadingPreferences$MarginProfile.values());

    private final String label;

    private final int h;
    private final int v;

    /**
     * The constructor takes v before h, so COMPACT has v 8 and h 12; swapping the numbers in a
     * constant swaps the margins.
     */
    private ReadingPreferences$MarginProfile(String label, int v, int h) {
        this.label = label;
        this.v = v;
        this.h = h;
    }

    public static U.a_2 getEntries() {
        return ENTRIES;
    }

    public final int getH() {
        return this.h;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getV() {
        return this.v;
    }
}

/*
 * Reader layouts, vertical scrolling or horizontal paging, each with a label; the entries list is
 * computed once from values().
 */
package com.synenex.reader;

public enum ReadingPreferences$Mode {
    SCROLL("上下滚动"),
    PAGE("左右翻页（按章节分页）");

    private static final U.a_2 ENTRIES = v0.b_2.o(ReadingPreferences$Mode.values());

    private final String label;

    private ReadingPreferences$Mode(String label) {
        this.label = label;
    }

    public static U.a_2 getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}

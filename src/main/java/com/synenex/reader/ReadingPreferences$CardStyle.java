/*
 * Card background choices for the reading view, each with a display label; the entries list is
 * built once from values().
 */
package com.synenex.reader;

public enum ReadingPreferences$CardStyle {
    AUTO("按背景自动"),
    WHITE("白色卡片"),
    CLEAR("透明底");

    private static final U.a_2 ENTRIES = v0.b_2.o(ReadingPreferences$CardStyle.values());

    private final String label;

    private ReadingPreferences$CardStyle(String label) {
        this.label = label;
    }

    public static U.a_2 getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}

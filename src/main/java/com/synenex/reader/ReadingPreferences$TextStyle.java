/*
 * Text color choices for the reading view, each with a display label; the entries list is built
 * once from values().
 */
package com.synenex.reader;

public enum ReadingPreferences$TextStyle {
    AUTO("按背景自动"),
    DARK("深色文字"),
    LIGHT("浅色文字");

    private static final U.a_2 ENTRIES = v0.b_2.o(ReadingPreferences$TextStyle.values());

    private final String label;

    private ReadingPreferences$TextStyle(String label) {
        this.label = label;
    }

    public static U.a_2 getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}

/*
 * Three reading modes, each with a user-facing label; ENTRIES is built once from values() and
 * returned by getEntries.
 */
package com.synenex.reader;

public enum ReadingMode {
    /**
     * TaskStateStore stores these by name() and reads them with valueOf, so renaming a constant
     * breaks stored values.
     */
    LENIENT("宽松：阅读到底即完成"),
    STANDARD("标准：必须答题，不设正确率门槛"),
    STRICT("严格：59%起，每次失败降5个百分点，39%封底");

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(ReadingMode.values());

    private final String label;

    private ReadingMode(String label) {
        this.label = label;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}

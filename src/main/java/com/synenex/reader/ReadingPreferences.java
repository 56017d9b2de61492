/*
 * The reading view's choices: layout mode, text style, card style and margin profile.
 */
package com.synenex.reader;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class ReadingPreferences {
    /*
     * Reader layouts, vertical scrolling or horizontal paging, each with a label; the entries list is
     * computed once from values().
     */
    public enum Mode {
        SCROLL("上下滚动"),
        PAGE("左右翻页（按章节分页）");

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(Mode.values());

        private final String label;

        private Mode(String label) {
            this.label = label;
        }

        public static EnumEntries getEntries() {
            return ENTRIES;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    /*
     * Text color choices for the reading view, each with a display label; the entries list is built
     * once from values().
     */
    public enum TextStyle {
        AUTO("按背景自动"),
        DARK("深色文字"),
        LIGHT("浅色文字");

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(TextStyle.values());

        private final String label;

        private TextStyle(String label) {
            this.label = label;
        }

        public static EnumEntries getEntries() {
            return ENTRIES;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    /*
     * Card background choices for the reading view, each with a display label; the entries list is
     * built once from values().
     */
    public enum CardStyle {
        AUTO("按背景自动"),
        WHITE("白色卡片"),
        CLEAR("透明底");

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(CardStyle.values());

        private final String label;

        private CardStyle(String label) {
            this.label = label;
        }

        public static EnumEntries getEntries() {
            return ENTRIES;
        }

        public final String getLabel() {
            return this.label;
        }
    }

    /*
     * Margin presets for the reading view, each with a label and two integer sizes, v and h; the
     * entries list is built once from values().
     */
    public enum MarginProfile {
        COMPACT("紧凑（贴边）", 8, 12),
        STANDARD("标准", 12, 16),
        COMFORTABLE("宽松", 20, 22);

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(MarginProfile.values());

        private final String label;

        private final int h;
        private final int v;

        /**
         * The constructor takes v before h, so COMPACT has v 8 and h 12; swapping the numbers in a
         * constant swaps the margins.
         */
        private MarginProfile(String label, int v, int h) {
            this.label = label;
            this.v = v;
            this.h = h;
        }

        public static EnumEntries getEntries() {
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
}

/*
 * Builds two lookup tables that turn the ordinal of a ReadingPreferences.TextStyle or CardStyle
 * constant into a case number of 1, 2 or 3, so code that switches on these enums can branch on
 * fixed integers. Both arrays are filled once in the static initializer and are not written
 * afterwards.
 */
package com.synenex.reader;

// 枚举 switch 用的序号映射表（TextStyle / CardStyle）
public abstract class StyleSwitchMaps {
    public static final int[] $SwitchMap$com$synenex$reader$ReadingPreferences$TextStyle;
    public static final int[] $SwitchMap$com$synenex$reader$ReadingPreferences$CardStyle;

    static {
        // The array is sized from values(), so every ordinal indexes in range. Slots that are not
        // assigned below stay 0, which matches no case number.
        int[] textStyleMap = new int[ReadingPreferences.TextStyle.values().length];
        try {
            // Each assignment has its own guard. If a constant is absent at run time, the
            // NoSuchFieldError is swallowed and only that slot stays 0.
            textStyleMap[ReadingPreferences.TextStyle.DARK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            textStyleMap[ReadingPreferences.TextStyle.LIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            textStyleMap[ReadingPreferences.TextStyle.AUTO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$synenex$reader$ReadingPreferences$TextStyle = textStyleMap;
        int[] cardStyleMap = new int[ReadingPreferences.CardStyle.values().length];
        try {
            cardStyleMap[ReadingPreferences.CardStyle.CLEAR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardStyleMap[ReadingPreferences.CardStyle.WHITE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardStyleMap[ReadingPreferences.CardStyle.AUTO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$synenex$reader$ReadingPreferences$CardStyle = cardStyleMap;
    }
}

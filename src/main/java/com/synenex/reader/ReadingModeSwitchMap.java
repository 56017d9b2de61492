/*
 * Fills the table once, when the class loads, giving STANDARD label 1, LENIENT label 2 and STRICT
 * label 3.
 */
package com.synenex.reader;

public abstract class ReadingModeSwitchMap {
    // Maps ReadingMode ordinals to switch case labels.
    public static final int[] $SwitchMap$com$synenex$reader$ReadingMode;

    static {
        int[] cases = new int[ReadingMode.values().length];
        // Each NoSuchFieldError is swallowed, so a constant that is absent at runtime leaves its
        // slot at 0, which matches no case label.
        try {
            cases[ReadingMode.STANDARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ReadingMode.LENIENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ReadingMode.STRICT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$synenex$reader$ReadingMode = cases;
    }
}

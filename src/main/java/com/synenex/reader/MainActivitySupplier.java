/*
 * Kotlin Function0 adapter that, when invoked, calls one of four MainActivity static methods
 * picked by kind and returns that method's result unchanged.
 */
package com.synenex.reader;

import kotlin.jvm.functions.Function0;

public final class MainActivitySupplier implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivitySupplier(MainActivity mainActivity, int kindCode) {
        this.kind = kindCode;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 2 are fixed; every other value, including out-of-range ones, goes to
        // openSettings.
        switch (this.kind) {
            case 0:
                MainActivity.renderFromNav(this.activity);
                return kotlin.Unit.INSTANCE;
            case 1:
                MainActivity.openHistory(this.activity);
                return kotlin.Unit.INSTANCE;
            case 2:
                MainActivity.openSources(this.activity);
                return kotlin.Unit.INSTANCE;
            default:
                MainActivity.openSettings(this.activity);
                return kotlin.Unit.INSTANCE;
        }
    }
}

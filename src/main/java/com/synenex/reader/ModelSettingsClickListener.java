/*
 * Turns a view click into one of two ModelSettingsActivity actions, chosen by the kind code fixed
 * at construction, and passes the store, the activity and the clicked view through. Once the
 * action has run, invoke returns Unit.
 */
package com.synenex.reader;

import android.view.View;

public final class ModelSettingsClickListener implements kotlin.jvm.functions.Function1<View, kotlin.Unit> {
    public final int kind;
    public final ModelConfigStore owner;
    public final ModelSettingsActivity activity;

    public ModelSettingsClickListener(ModelConfigStore owner, ModelSettingsActivity activity, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final kotlin.Unit invoke(View view) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                activity.resetTodayUsage(owner, view);
                return kotlin.Unit.INSTANCE;
            // Every kind other than 0, negative values included, falls through to the API test.
            default:
                activity.testRealApi(owner, view);
                return kotlin.Unit.INSTANCE;
        }
    }
}

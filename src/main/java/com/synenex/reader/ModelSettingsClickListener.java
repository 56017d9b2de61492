/*
 * Turns a view click into one of two ModelSettingsActivity actions, chosen by the kind code fixed
 * at construction, and passes the store, the activity and the clicked view through. The action's
 * return value becomes the result of invoke.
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
    public final kotlin.Unit invoke(View argument) {
        int kind = this.kind;
        View view = (View) argument;
        switch (kind) {
            case 0:
                return ModelSettingsActivity.resetTodayUsage(owner, activity, view);
            // Every kind other than 0, negative values included, falls through to the API test.
            default:
                return ModelSettingsActivity.testRealApi(owner, activity, view);
        }
    }
}

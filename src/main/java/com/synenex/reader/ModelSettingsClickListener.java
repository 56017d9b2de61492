/*
 * Turns a view click into one of two ModelSettingsActivity actions, chosen by the kind code fixed
 * at construction, and passes the store, the activity and the clicked view through. The action's
 * return value becomes the result of invoke.
 */
package com.synenex.reader;

import android.view.View;

public final class ModelSettingsClickListener implements kotlin.jvm.functions.Function1<View, kotlin.Unit> {
    public final int kind;
    public final ModelConfigStore configStore;
    public final ModelSettingsActivity activity;

    public ModelSettingsClickListener(ModelConfigStore configStore, ModelSettingsActivity activity, int kind) {
        this.kind = kind;
        this.configStore = configStore;
        this.activity = activity;
    }

    @Override
    public final kotlin.Unit invoke(View view) {
        switch (kind) {
            case 0:
                return ModelSettingsActivity.resetTodayUsage(configStore, activity, view);
            // Every kind other than 0, negative values included, falls through to the API test.
            default:
                return ModelSettingsActivity.testRealApi(configStore, activity, view);
        }
    }
}

/*
 * Captures the model manager, the model spec, the activity, its downloaded and selected flags, the config store
 * and a status TextView at construction. On invoke it passes them all, together with the clicked
 * View, to ModelSettingsActivity.onModelTierClick.
 */
package com.synenex.reader;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class ModelSettingsClickListener2 implements Function1<View, kotlin.Unit> {
    public final ModelManager modelManager;
    public final ModelSpec modelSpec;
    public final ModelSettingsActivity settingsActivity;
    public final boolean tierDownloaded;
    public final boolean tierSelected;
    public final ModelConfigStore configStore;
    public final TextView statusText;

    public ModelSettingsClickListener2(ModelManager modelManager, ModelSpec modelSpec, ModelSettingsActivity settingsActivity, boolean tierDownloaded, boolean tierSelected, ModelConfigStore configStore, TextView statusText) {
        this.modelManager = modelManager;
        this.modelSpec = modelSpec;
        this.settingsActivity = settingsActivity;
        this.tierDownloaded = tierDownloaded;
        this.tierSelected = tierSelected;
        this.configStore = configStore;
        this.statusText = statusText;
    }

    @Override
    public final kotlin.Unit invoke(View view) {
        // The argument is cast to View, so passing anything else throws ClassCastException. The
        // handler's return value is passed straight back to the caller.
        return ModelSettingsActivity.onModelTierClick(modelManager, modelSpec, settingsActivity, tierDownloaded, tierSelected, configStore, statusText, view);
    }
}

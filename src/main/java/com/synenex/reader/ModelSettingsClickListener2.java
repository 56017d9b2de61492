/*
 * Captures the provider, the model spec, the activity, two required-field flags, the config store
 * and a status TextView at construction. On invoke it passes them all, together with the clicked
 * View, to ModelSettingsActivity.onModelTierClick.
 */
package com.synenex.reader;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class ModelSettingsClickListener2 implements Function1 {
    public final ModelManager providerSpec;
    public final LocalModelSpec modelSpec;
    public final ModelSettingsActivity settingsActivity;
    public final boolean keyRequired;
    public final boolean urlRequired;
    public final ModelConfigStore modelState;
    public final TextView statusText;

    public ModelSettingsClickListener2(ModelManager providerSpec, LocalModelSpec modelSpec, ModelSettingsActivity settingsActivity, boolean keyRequired, boolean urlRequired, ModelConfigStore modelState, TextView statusText) {
        this.providerSpec = providerSpec;
        this.modelSpec = modelSpec;
        this.settingsActivity = settingsActivity;
        this.keyRequired = keyRequired;
        this.urlRequired = urlRequired;
        this.modelState = modelState;
        this.statusText = statusText;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to View, so passing anything else throws ClassCastException. The
        // handler's return value is passed straight back to the caller.
        return ModelSettingsActivity.onModelTierClick(providerSpec, modelSpec, settingsActivity, keyRequired, urlRequired, modelState, statusText, (View) obj);
    }
}

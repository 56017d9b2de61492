/*
 * Applies the chosen provider's settings to the base-URL field, the model-name field and the hint
 * text whenever the spinner selection changes.
 */
package com.synenex.reader;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public final class ProviderSelectListener implements AdapterView.OnItemSelectedListener {
    public final List providers;
    public final EditText baseUrlInput;
    public final EditText modelInput;
    public final TextView hintView;
    /** The position whose provider the fields show; the screen fills in the saved one itself. */
    private int shownPosition;

    public ProviderSelectListener(List providers, EditText baseUrlInput, EditText modelInput, TextView hintView, int shownPosition) {
        this.providers = providers;
        this.baseUrlInput = baseUrlInput;
        this.modelInput = modelInput;
        this.hintView = hintView;
        this.shownPosition = shownPosition;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The spinner also reports the selection of its first layout: that is the provider already
        // shown (with the saved URL and model), so only a change of provider applies a preset.
        if (position == shownPosition) {
            return;
        }
        shownPosition = position;
        // Only the selected position is passed on; the AdapterView, view and row id are not used.
        ModelSettingsActivityKt.applyProvider(providers, baseUrlInput, modelInput, hintView, position);
    }

    /**
     * Having no selection changes nothing, so the fields keep whatever values they last held.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}

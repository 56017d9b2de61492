/*
 * Applies the chosen provider's settings to the base-URL field, the API-key field and the hint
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
    public final EditText apiKeyInput;
    public final TextView hintView;

    public ProviderSelectListener(List providers, EditText baseUrlInput, EditText apiKeyInput, TextView hintView) {
        this.providers = providers;
        this.baseUrlInput = baseUrlInput;
        this.apiKeyInput = apiKeyInput;
        this.hintView = hintView;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Only the selected position is passed on; the AdapterView, view and row id are not used.
        ModelSettingsActivity.onCreate$applyProvider(providers, baseUrlInput, apiKeyInput, hintView, position);
    }

    /**
     * Having no selection changes nothing, so the fields keep whatever values they last held.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}

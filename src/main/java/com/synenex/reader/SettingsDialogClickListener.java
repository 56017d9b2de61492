/*
 * Dialog click adapter for two SettingsActivity handlers that each need an extra payload captured
 * at construction.
 */
package com.synenex.reader;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final Object payload;
    public final int kind;

    public SettingsDialogClickListener(SettingsActivity settingsActivity, Object dialogPayload, int kindCode) {
        this.kind = kindCode;
        this.activity = settingsActivity;
        this.payload = dialogPayload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The payload type depends on kind: 0 casts it to ArrayList for the wallpaper choice, and
        // any other kind casts it to EditText, so a mismatched payload throws ClassCastException.
        switch (this.kind) {
            case 0:
                SettingsActivity.onWallpaperChosen(this.activity, (ArrayList) this.payload, dialogInterface, which);
                return;
            default:
                SettingsActivity.onCustomIdentityEntered(this.activity, (EditText) this.payload, dialogInterface, which);
                return;
        }
    }
}

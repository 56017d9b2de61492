/*
 * Routes a dialog button click to one of three static handlers, casting the stored owner to the
 * activity type that the kind implies.
 */
package com.synenex.reader;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final BaseScreenActivity owner;
    public final int kind;

    public DialogClickListener(BaseScreenActivity ownerScreen, int kindCode) {
        this.kind = kindCode;
        this.owner = ownerScreen;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The owner must match the kind: 0 and 1 expect a SettingsActivity and anything else
        // expects a LogsActivity, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                SettingsActivity.onIdentityChosen((SettingsActivity) this.owner, dialogInterface, which);
                return;
            case 1:
                SettingsActivity.onImportExportChosen((SettingsActivity) this.owner, dialogInterface, which);
                return;
            default:
                LogsActivity.confirmClearClick((LogsActivity) this.owner, dialogInterface, which);
                return;
        }
    }
}

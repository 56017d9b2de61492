/*
 * Runnable adapter for two SettingsActivity static actions: kind 0 writes back the accessibility
 * state, and any other kind refreshes the screen.
 */
package com.synenex.reader;

public final class SettingsActivityTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsActivityTask(SettingsActivity settingsActivity, int kindCode) {
        this.kind = kindCode;
        this.activity = settingsActivity;
    }

    @Override
    public final void run() {
        // Only 0 is special-cased, so every other code, not just 1, triggers the refresh.
        switch (this.kind) {
            case 0:
                SettingsActivity.writeBackAccessibility(this.activity);
                return;
            default:
                SettingsActivity.refreshScreen(this.activity);
                return;
        }
    }
}

/*
 * Wraps one of five MainActivity static actions as a Runnable so it can be posted to a handler or
 * thread; the action is chosen by the kind code given at construction.
 */
package com.synenex.reader;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int kindCode) {
        this.kind = kindCode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Codes 0 to 3 select a fixed action; any other value, including negative ones, falls to
        // the default branch and shows the self-check result after the run.
        switch (this.kind) {
            case 0:
                MainActivity.refreshIfAttached(this.activity);
                return;
            case 1:
                MainActivity.showSelfCheckResult(this.activity);
                return;
            case 2:
                MainActivity.restoreAccessibility(this.activity);
                return;
            case 3:
                MainActivity.showKeepAliveDone(this.activity);
                return;
            default:
                MainActivity.showSelfCheckResultAfterRun(this.activity);
                return;
        }
    }
}

/*
 * Self-repeating task that updates MainActivity's dynamic content and then reposts itself on the
 * activity's handler two seconds later.
 */
package com.synenex.reader;

public final class DynamicUpdateTask implements Runnable {
    public final MainActivity activity;

    public DynamicUpdateTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.updateDynamic();
        // Reposting this same instance keeps the loop running until its callback is removed from
        // the handler.
        mainActivity.handler.postDelayed(this, 2000L);
    }
}

/*
 * Turns horizontal flings into page turns on the ReaderActivity the listener was built with.
 */
package com.synenex.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import kotlin.jvm.internal.Intrinsics;

public final class GestureTurnListener extends GestureDetector.SimpleOnGestureListener {
    public final ReaderActivity readerActivity;

    public GestureTurnListener(ReaderActivity activity) {
        super();
        this.readerActivity = activity;
    }

    @Override
    public final boolean onFling(MotionEvent event, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        // A fling counts only when the horizontal speed exceeds 250 and is more than 1.5 times the
        // vertical speed. For example, vx=-400 and vy=200 passes (400 > 300).
        if (Math.abs(velocityX) > 250.0f && Math.abs(velocityX) > Math.abs(velocityY) * 1.5f) {
            // This reduces to: a leftward fling (negative velocityX) gives 1 and a rightward fling
            // gives -1.
            int direction = velocityX < 0.0f ? 1 : -1;
            this.readerActivity.turnPage(direction);
            return true;
        }
        return false;
    }
}

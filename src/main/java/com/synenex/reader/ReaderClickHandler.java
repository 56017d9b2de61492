/*
 * Adapts one of three ReaderActivity click handlers to the kotlin.jvm.functions.Function1 callback, choosing it by the
 * kind number given at construction.
 */
package com.synenex.reader;

import android.view.View;

public final class ReaderClickHandler implements kotlin.jvm.functions.Function1<View, kotlin.Unit> {
    public final int kind;
    public final ReaderActivity activity;

    public ReaderClickHandler(ReaderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // 按 kind 分派到阅读页对应的点击处理，并返回其结果
    @Override
    public kotlin.Unit invoke(View clickedView) {
        // Kind 0 goes to the previous-page handler and 1 to the next-page handler. Kind 2 and any
        // other value fall through to the read-end handler.
        switch (this.kind) {
            case 0:
                return ReaderActivity.onPrevPageClick(this.activity, clickedView);
            case 1:
                return ReaderActivity.onNextPageClick(this.activity, clickedView);
            case 2:
            default:
                return ReaderActivity.onReadEndClick(this.activity, clickedView);
        }
    }
}

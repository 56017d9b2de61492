/*
 * Adapts QuizActivity's three button handlers to kotlin.jvm.functions.Function1: invoke returns
 * whatever the handler chosen by kind returns.
 */
package com.synenex.reader;

import android.view.View;

public final class QuizOptionListener implements kotlin.jvm.functions.Function1<View, kotlin.Unit> {
    public final int kind;
    public final QuizActivity activity;

    public QuizOptionListener(QuizActivity quizActivity, int kind) {
        this.kind = kind;
        this.activity = quizActivity;
    }

    @Override  // kotlin.jvm.functions.Function1
    public final kotlin.Unit invoke(View view) {
        switch (kind) {
            case 0: {
                return QuizActivity.onSubmitClick(activity, view);
            }
            
            case 1: {
                return QuizActivity.onRetryClick(activity, view);
            }
            
            // Any kind other than 0 or 1 reaches the tertiary handler, not only kind 2.
            default: {
                return QuizActivity.onBackClick(activity, view);
            }
        }
    }
}

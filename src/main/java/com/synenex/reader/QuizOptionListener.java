/*
 * Adapts QuizActivity's three button handlers to kotlin.jvm.functions.Function1: invoke casts its argument to View, runs
 * the handler chosen by kind and returns Unit.
 */
package com.synenex.reader;

import android.view.View;

public final class QuizOptionListener implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final QuizActivity activity;

    public QuizOptionListener(QuizActivity quizActivity, int kind) {
        this.kind = kind;
        this.activity = quizActivity;
    }

    @Override  // kotlin.jvm.functions.Function1
    public final Object invoke(Object view) {
        switch (kind) {
            case 0: {
                QuizActivity.onPrimaryButtonClick(activity, (View)view);
                return kotlin.Unit.INSTANCE;
            }
            
            case 1: {
                QuizActivity.onSecondaryButtonClick(activity, (View)view);
                return kotlin.Unit.INSTANCE;
            }
            
            // Any kind other than 0 or 1 reaches the tertiary handler, not only kind 2.
            default: {
                QuizActivity.onTertiaryButtonClick(activity, (View)view);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}

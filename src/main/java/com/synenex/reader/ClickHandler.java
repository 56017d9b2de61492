/*
 * Sends a view click to one of two handlers chosen by kind. Kind 0 casts target to Function1 and
 * calls invoke with the view; any other kind casts it to Function0 for MainActivity.invokeNavAction, so
 * the target's type must match the kind.
 */
package com.synenex.reader;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final kotlin.Function target;

    public ClickHandler(kotlin.Function clickTarget, int kind) {
        this.kind = kind;
        this.target = clickTarget;
    }

    @Override  // android.view.View$OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                ((kotlin.jvm.functions.Function1)target).invoke(view);
                return;
            }
            
            default:
                MainActivity.invokeNavAction((kotlin.jvm.functions.Function0)target, view);
        }
    }
}

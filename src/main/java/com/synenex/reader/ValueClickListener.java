/*
 * One click listener shared by several views. kind picks which handler runs, context is cast to
 * the service or activity that owns that handler, and payload is cast to the value the handler
 * applies. Callers must pair kind, context type and payload type correctly, because a mismatch
 * fails only at click time with ClassCastException.
 */
package com.synenex.reader;

import android.content.ContextWrapper;
import android.view.View;

public final class ValueClickListener implements View.OnClickListener {
    public final int kind;

    public final ContextWrapper context; // 真实类型见各点击分支

    public final Object payload; // 点击时传给处理方法的值

    public ValueClickListener(ContextWrapper context, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View clickedView) {
        // Kind 0 opens a task from the accessibility overlay. Kinds 1, 2 and 3 set the reading
        // mode, card style and text style. Any other kind, including negative values, sets the
        // margin profile.
        switch (kind) {
            case 0:
                TaskSnapshot taskSnapshot = (TaskSnapshot) payload;
                ReadingAccessibilityService.openTaskFromOverlay((ReadingAccessibilityService) context, taskSnapshot, clickedView);
                return;
            case 1:
                ReadingPreferences.Mode mode = (ReadingPreferences.Mode) payload;
                SettingsActivity.setReadingMode((SettingsActivity) context, mode, clickedView);
                return;
            case 2:
                ReadingPreferences.CardStyle cardStyle = (ReadingPreferences.CardStyle) payload;
                SettingsActivity.setCardStyle((SettingsActivity) context, cardStyle, clickedView);
                return;
            case 3:
                ReadingPreferences.TextStyle textStyle = (ReadingPreferences.TextStyle) payload;
                SettingsActivity.setTextStyle((SettingsActivity) context, textStyle, clickedView);
                return;
            default:
                ReadingPreferences.MarginProfile marginProfile = (ReadingPreferences.MarginProfile) payload;
                SettingsActivity.setMarginProfile((SettingsActivity) context, marginProfile, clickedView);
                return;
        }
    }
}

/*
 * Routes a switch's checked-change event to one of three static handlers chosen by kind, casting
 * target and extra to the types that handler expects.
 */
package com.synenex.reader;

import android.widget.CompoundButton;

/** 按 kind 将开关切换事件分发到对应界面的处理方法。 */
public final class CheckedChangeDispatcher implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public CheckedChangeDispatcher(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Kind 0 expects a ModelConfigStore and a ModelSettingsActivity, kind 1 a SourcesActivity
        // and a topic string, and any other kind a SynenexDatabase and a SourceEntity. A type
        // mismatch throws ClassCastException only when the switch is toggled.
        switch (kind) {
            case 0:
                ModelSettingsActivity.onLocalFallbackChanged((ModelConfigStore) target,
                        (ModelSettingsActivity) extra, buttonView, isChecked);
                break;
            case 1:
                SourcesActivity.saveTopicPreference((SourcesActivity) target, (String) extra,
                        buttonView, isChecked);
                break;
            default:
                SourcesActivity.setSourceEnabled((SynenexDatabase) target,
                        (SourceEntity) extra, buttonView, isChecked);
                break;
        }
    }
}

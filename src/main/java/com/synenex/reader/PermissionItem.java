/*
 * Immutable description of one permission entry: a key, a label, a reason text, and two Function1
 * function objects held in granted and intent. Equality compares all five fields.
 */
package com.synenex.reader;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionItem {
    public final String key;
    public final String label;
    public final String reason;
    public final kotlin.jvm.functions.Function1<android.content.Context, Boolean> granted;
    public final kotlin.jvm.functions.Function1<android.content.Context, android.content.Intent> intent;
    public PermissionItem(String itemKey, String itemLabel, String itemReason, kotlin.jvm.functions.Function1<android.content.Context, Boolean> grantedCheck, kotlin.jvm.functions.Function1<android.content.Context, android.content.Intent> intentFactory) {
        this.key=itemKey; this.label=itemLabel; this.reason=itemReason; this.granted=grantedCheck; this.intent=intentFactory;
    }
    @Override public final boolean equals(Object other) {
        if (this==other) return true; if (!(other instanceof PermissionItem)) return false;
        PermissionItem otherItem = (PermissionItem) other;
        if (!Intrinsics.areEqual(key, otherItem.key)) return false; if (!Intrinsics.areEqual(label, otherItem.label)) return false;
        if (!Intrinsics.areEqual(reason, otherItem.reason)) return false; if (!Intrinsics.areEqual(granted, otherItem.granted)) return false; return Intrinsics.areEqual(intent, otherItem.intent);
    }
    @Override public final int hashCode() {
        // Calls each field's hashCode directly, so every field must be non-null or hashing throws
        // NullPointerException.
        int r=key.hashCode(); r=31*r+label.hashCode(); r=31*r+reason.hashCode(); r=31*r+granted.hashCode(); r=31*r+intent.hashCode(); return r;
    }
    @Override public final String toString() { return "Item(key="+key+", label="+label+", reason="+reason+", granted="+granted+", intent="+intent+")"; }
}

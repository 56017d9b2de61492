/*
 * Immutable description of one permission entry: a key, a label, a reason text, and two b0.l_2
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
    public PermissionItem(String k, String lb, String re, kotlin.jvm.functions.Function1<android.content.Context, Boolean> g, kotlin.jvm.functions.Function1<android.content.Context, android.content.Intent> i) {
        this.key=k; this.label=lb; this.reason=re; this.granted=g; this.intent=i;
    }
    @Override public final boolean equals(Object other) {
        if (this==other) return true; if (!(other instanceof PermissionItem)) return false;
        PermissionItem i = (PermissionItem) other;
        if (!Intrinsics.areEqual(key, i.key)) return false; if (!Intrinsics.areEqual(label, i.label)) return false;
        if (!Intrinsics.areEqual(reason, i.reason)) return false; if (!Intrinsics.areEqual(granted, i.granted)) return false; return Intrinsics.areEqual(intent, i.intent);
    }
    @Override public final int hashCode() {
        // Calls each field's hashCode directly, so every field must be non-null or hashing throws
        // NullPointerException.
        int r=key.hashCode(); r=31*r+label.hashCode(); r=31*r+reason.hashCode(); r=31*r+granted.hashCode(); r=31*r+intent.hashCode(); return r;
    }
    @Override public final String toString() { return "Item(key="+key+", label="+label+", reason="+reason+", granted="+granted+", intent="+intent+")"; }
}

/*
 * Immutable description of one permission entry: a key, a label, a reason text, and two b0.l_2
 * function objects held in granted and intent. Equality compares all five fields.
 */
package com.synenex.reader;

public final class PermissionItem {
    public final String key;
    public final String label;
    public final String reason;
    public final b0.l_2 granted;
    public final b0.l_2 intent;
    public PermissionItem(String k, String lb, String re, b0.l_2 g, b0.l_2 i) {
        this.key=k; this.label=lb; this.reason=re; this.granted=g; this.intent=i;
    }
    @Override public final boolean equals(Object other) {
        if (this==other) return true; if (!(other instanceof PermissionItem)) return false;
        PermissionItem i = (PermissionItem) other;
        if (!c0.h_2.a(key, i.key)) return false; if (!c0.h_2.a(label, i.label)) return false;
        if (!c0.h_2.a(reason, i.reason)) return false; if (!c0.h_2.a(granted, i.granted)) return false; return c0.h_2.a(intent, i.intent);
    }
    @Override public final int hashCode() {
        // Calls each field's hashCode directly, so every field must be non-null or hashing throws
        // NullPointerException.
        int r=key.hashCode(); r=31*r+label.hashCode(); r=31*r+reason.hashCode(); r=31*r+granted.hashCode(); r=31*r+intent.hashCode(); return r;
    }
    @Override public final String toString() { return "Item(key="+key+", label="+label+", reason="+reason+", granted="+granted+", intent="+intent+")"; }
}

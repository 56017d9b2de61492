/*
 * The kind picks the element type. Kind 0 orders HistoryEntry by generatedAt with the arguments
 * swapped, which reverses the direction; any other kind orders SourceEntity by id.
 */
package com.synenex.reader;

import java.util.Comparator;

public final class SortOrderComparator implements Comparator {
    public final int kind;
    public SortOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        switch (kind) {
            case 0:
                return kotlin.comparisons.ComparisonsKt.compareValues(((HistoryEntry) rhs).generatedAt, ((HistoryEntry) lhs).generatedAt);
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(((SourceEntity) lhs).getId(), ((SourceEntity) rhs).getId());
        }
    }
}

/*
 * Builders for fixed collections. MapBuilder.ofEntries turns entries into an unmodifiable map that
 * keeps their order; a repeated key is refused.
 */
package com.synenex.reader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CollectionFactory {
    private CollectionFactory() {
    }

    public static final class MapBuilder {
        private MapBuilder() {
        }

        public static <K, V> Map<K, V> ofEntries(Map.Entry<? extends K, ? extends V>[] entries) {
            LinkedHashMap<K, V> map = new LinkedHashMap<>(entries.length * 2);
            for (Map.Entry<? extends K, ? extends V> entry : entries) {
                if (map.put(entry.getKey(), entry.getValue()) != null) {
                    throw new IllegalArgumentException("duplicate key: " + entry.getKey());
                }
            }
            return Collections.unmodifiableMap(map);
        }
    }
}

/*
 * Small result holders. EncodedString pairs an int key with a stored (encoded) text value, as the
 * entries of EncodedStrings.table; it is a Map.Entry so a map can be built straight from them.
 */
package com.synenex.reader;

import java.util.Map;

public final class ResultTypes {
    private ResultTypes() {
    }

    public static final class EncodedString implements Map.Entry<Integer, String> {
        public final int key;
        public final String value;

        public EncodedString(int key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Integer getKey() {
            return this.key;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String setValue(String value) {
            throw new UnsupportedOperationException();
        }
    }
}

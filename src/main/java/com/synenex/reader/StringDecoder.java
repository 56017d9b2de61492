/*
 * Looks up entry n of EncodedStrings.table and returns the value as it is stored there (encoded);
 * nothing is decoded here.
 */
package com.synenex.reader;

import java.util.Map;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String getString(int n) {
        String value = ((Map<Integer, String>) EncodedStrings.table).get(n);
        if (value == null) {
            throw new IllegalArgumentException("no string " + n);
        }
        return value;
    }
}

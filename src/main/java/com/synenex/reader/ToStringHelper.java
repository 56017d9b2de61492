/*
 * The shared last step of the data classes' toString: append the final field and the closing text
 * to the builder and return the whole string.
 */
package com.synenex.reader;

public final class ToStringHelper {
    private ToStringHelper() {
    }

    public static final class StringBuilders {
        private StringBuilders() {
        }

        public static String appendLast(StringBuilder builder, String value, String suffix) {
            return builder.append(value).append(suffix).toString();
        }
    }
}

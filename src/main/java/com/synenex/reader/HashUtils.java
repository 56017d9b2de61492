/*
 * The shared steps of the data classes' hashCode: each folds one field into the running hash as
 * (acc + hash of the field) * multiplier, mixString for a String field and mixLong for a long field.
 */
package com.synenex.reader;

public final class HashUtils {
    private HashUtils() {
    }

    public static final class HashUtil {
        private HashUtil() {
        }

        public static int mixLong(long value, int acc, int multiplier) {
            return (acc + Long.hashCode(value)) * multiplier;
        }

        public static int mixString(String value, int acc, int multiplier) {
            return (acc + value.hashCode()) * multiplier;
        }
    }
}

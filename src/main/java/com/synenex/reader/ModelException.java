/*
 * Unchecked failure of a model call or of the model settings, carrying a user-facing message and
 * a numeric code (0 when there is no HTTP status behind it).
 */
package com.synenex.reader;

public class ModelException extends RuntimeException {
    public final int code;

    public ModelException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ModelException(String message) {
        this(message, 0);
    }
}

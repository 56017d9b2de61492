/*
 * Checked exception that keeps an error message and a numeric code in its own public fields.
 */
package com.synenex.reader;

public final class ApiErrorException extends Exception {
    public final int code;
    public final String message;

    public ApiErrorException(String message, int code) {
        super(message);
        this.code = code;
        this.message = message;
    }
}

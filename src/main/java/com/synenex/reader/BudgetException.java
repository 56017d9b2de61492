/*
 * ModelException subtype carrying only a message; it always passes 0 as the second constructor
 * argument.
 */
package com.synenex.reader;

public final class BudgetException extends ModelException {
    public BudgetException(String message) {
        super(message, 0);
    }
}

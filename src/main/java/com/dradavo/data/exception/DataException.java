/*
 * Checked exception that carries only a message, with no cause.
 */
package com.dradavo.data.exception;

public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}

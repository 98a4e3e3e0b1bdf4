/*
 * Checked exception carrying only a message, thrown by table queries and map-service calls.
 */
package com.dradavo.core.exception;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}

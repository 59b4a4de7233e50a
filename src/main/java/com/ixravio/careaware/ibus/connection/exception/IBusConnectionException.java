/*
 * Checked exception for a failed bus operation, carrying a message, a cause or both;
 * IBusTimeoutException extends it for operations that ran out of time.
 */
package com.ixravio.careaware.ibus.connection.exception;

/**
 * Failure of a bus operation.
 */
public class IBusConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public IBusConnectionException(String message) {
        super(message);
    }

    public IBusConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public IBusConnectionException(Throwable cause) {
        super(cause);
    }
}

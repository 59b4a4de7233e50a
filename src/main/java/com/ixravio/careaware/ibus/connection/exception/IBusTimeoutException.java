package com.ixravio.careaware.ibus.connection.exception;

/**
 * A bus operation, such as waiting for a reply, did not complete in time.
 */
public class IBusTimeoutException extends IBusConnectionException {
    private static final long serialVersionUID = 1L;

    public IBusTimeoutException(String message) {
        super(message);
    }
}

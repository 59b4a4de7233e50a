package com.ixravio.careaware.ibus.connection.exception;

/**
 * Failure of a bus operation.
 */
public class IBusConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            description of the failure.
     */
    public IBusConnectionException(final String message) {
        super(message);
    }

    /**
     * @param message
     *            description of the failure.
     * @param cause
     *            cause of the failure.
     */
    public IBusConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     *            cause of the failure.
     */
    public IBusConnectionException(final Throwable cause) {
        super(cause);
    }
}

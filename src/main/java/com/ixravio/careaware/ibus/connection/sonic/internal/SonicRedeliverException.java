package com.ixravio.careaware.ibus.connection.sonic.internal;

/**
 * Thrown from a Sonic message listener to have the message delivered again.
 */
public class SonicRedeliverException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SonicRedeliverException(String message) {
        super(message);
    }
}

package com.ixravio.careaware.ibus.directory;

/**
 * Failure of a bus directory operation.
 */
public class IBusDirectoryException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            description of the failure.
     * @param cause
     *            cause of the failure.
     */
    public IBusDirectoryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

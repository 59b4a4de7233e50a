package com.ixravio.careaware.ibus.directory;

/**
 * Failure of a bus directory operation.
 */
public class IBusDirectoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public IBusDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }
}

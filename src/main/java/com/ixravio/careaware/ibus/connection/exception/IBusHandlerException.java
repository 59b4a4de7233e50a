package com.ixravio.careaware.ibus.connection.exception;

/**
 * Thrown by a handler to tell the bus what to do with the message or request it failed to handle.
 */
public class IBusHandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final FailureAction failureAction;

    public IBusHandlerException(FailureAction failureAction) {
        super(String.valueOf(failureAction));
        this.failureAction = failureAction;
    }

    /** What the bus should do. */
    public FailureAction getFailureAction() {
        return failureAction;
    }
}

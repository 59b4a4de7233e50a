package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;

/**
 * Handles messages of a {@link MessageSubscription}.
 */
@FunctionalInterface
public interface MessageHandler {
    /**
     * Handles a message.
     *
     * @return null when handled, or what to do with the message otherwise (e.g. {@link FailureAction.RedeliverAction})
     */
    FailureAction onMessage(IBusMessage message);
}

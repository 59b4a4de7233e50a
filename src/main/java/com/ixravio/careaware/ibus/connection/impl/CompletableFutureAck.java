package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.message.IBusMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Completes when an asynchronously published message has been sent.
 */
public class CompletableFutureAck extends CompletableFuture<IBusMessage> {
    private final IBusMessage message;

    public CompletableFutureAck(IBusMessage message) {
        this.message = message;
    }

    /** The message published. */
    public IBusMessage getMessage() {
        return message;
    }

    /** Completes with the message: it has been sent. */
    public boolean complete() {
        return complete(message);
    }
}

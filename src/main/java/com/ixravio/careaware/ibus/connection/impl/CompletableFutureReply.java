package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Completes with the reply to an asynchronous request.
 *
 * @param <P> the type of the context that {@code invokeAsync} hands back with the reply
 */
public class CompletableFutureReply<P> extends CompletableFuture<IBusReply> {
    private final IBusRequest request;

    public CompletableFutureReply(IBusRequest request) {
        this.request = request;
    }

    /** The request sent. */
    public IBusRequest getRequest() {
        return request;
    }

    /** Runs the action once the future completes, whichever way. */
    public void thenFinally(Runnable action) {
        whenComplete((reply, error) -> action.run());
    }

    /**
     * Waits for the reply.
     *
     * @throws IBusConnectionException when the request failed ({@code IBusTimeoutException} when no reply came in time)
     */
    public IBusReply awaitReply() throws IBusConnectionException, InterruptedException {
        try {
            return get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IBusConnectionException) {
                throw (IBusConnectionException) e.getCause();
            }
            throw new IBusConnectionException(e.getCause().getMessage(), e.getCause());
        }
    }
}

package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;

/**
 * Answers the requests of a {@link RequestSubscription}.
 */
@FunctionalInterface
public interface RequestHandler {
    /**
     * Answers a request.
     *
     * @throws IBusHandlerException with a forward action to forward the request; any other exception is
     *             answered with a failure reply
     */
    IBusReply onRequest(IBusRequest request) throws Exception;
}

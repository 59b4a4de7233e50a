/*
 * Subscribes a RequestHandler to one or more channels through the common subscription base, whose
 * getHandler result is cast back to RequestHandler for callers.
 */
package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription;

/**
 * A request handler subscribed to channels.
 */
public class RequestSubscription extends AbstractSubscription {
    public RequestSubscription(RequestHandler handler, String... channels) {
        super(handler, channels);
    }

    @Override
    public RequestHandler getHandler() {
        return (RequestHandler) super.getHandler();
    }
}

package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * Subscribes request handlers, in one {@link SubscriptionMode}.
 */
public interface RequestSubscriptionManager {
    /** Sets the mode of the subscriptions made from now on. */
    RequestSubscriptionManager mode(SubscriptionMode mode);

    /** Subscribes: the handler answers the requests sent to the subscription's channels. */
    RequestSubscription subscribe(RequestSubscription subscription) throws IBusConnectionException;

    /** Ends the subscription. */
    void unsubscribe(RequestSubscription subscription) throws IBusConnectionException;
}

package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * Subscribes message handlers, in one {@link SubscriptionMode}.
 */
public interface MessageSubscriptionManager {
    /** Sets the mode of the subscriptions made from now on. */
    MessageSubscriptionManager mode(SubscriptionMode mode);

    /** Subscribes: the handler gets the messages published on the subscription's channels. */
    MessageSubscription subscribe(MessageSubscription subscription) throws IBusConnectionException;

    /** Ends the subscription (a durable one is deleted). */
    void unsubscribe(MessageSubscription subscription) throws IBusConnectionException;
}

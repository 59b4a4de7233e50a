package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;

/**
 * The bus side of a subscription: what receives for it.
 *
 * @param <S> the subscription type
 */
public interface IBusConsumer<S> {
    /** The subscription served. */
    S getSubscription();

    /**
     * Stops receiving.
     *
     * @param unsubscribe true to delete a durable subscription too
     */
    void remove(boolean unsubscribe) throws IBusConnectionException;
}

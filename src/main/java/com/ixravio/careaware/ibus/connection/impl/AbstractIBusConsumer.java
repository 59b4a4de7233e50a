package com.ixravio.careaware.ibus.connection.impl;

/**
 * Base of the consumers that a subscription manager creates.
 *
 * @param <S> the subscription type
 * @param <M> the manager type
 */
public abstract class AbstractIBusConsumer<S extends AbstractSubscription, M extends AbstractSubscriptionManager<S, ?, ?, ?>>
        implements IBusConsumer<S> {
    protected final M manager;
    protected final S subscription;

    protected AbstractIBusConsumer(M manager, S subscription) {
        this.manager = manager;
        this.subscription = subscription;
    }

    @Override
    public S getSubscription() {
        return subscription;
    }
}

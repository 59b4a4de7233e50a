package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the subscription managers of a delivery pool: subscribes in a {@link SubscriptionMode} by creating a
 * consumer for each subscription.
 *
 * @param <S> the subscription type
 * @param <H> the handler type
 * @param <P> the delivery pool type
 * @param <M> the public manager type
 */
public abstract class AbstractSubscriptionManager<S extends AbstractSubscription, H, P extends AbstractDeliveryPool, M> {
    private static final I18N I18N = I18NFactory.createI18N(AbstractSubscriptionManager.class);

    protected final P pool;
    private final Map<S, IBusConsumer<S>> consumers = new ConcurrentHashMap<>();
    private final RedeliveryDelayHandler redeliveryDelayHandler;
    private volatile SubscriptionMode mode = SubscriptionMode.DEFAULT;
    private volatile boolean multiChannel;
    private volatile boolean tenantInFilters;
    private volatile boolean consolidatedHandlers;

    protected AbstractSubscriptionManager(P pool) {
        this.pool = pool;
        // Read once here, so a later config change does not reach this manager. The delay grows
        // linearly: with 100 ms, a third delivery waits 300 ms.
        long delay = pool.getConnection().getConfig().advanced().get("ibus.connection.redelivery.delay.millis", 100L);
        this.redeliveryDelayHandler = deliveryCount -> delay * deliveryCount;
    }

    /** The mode of the subscriptions made. */
    public SubscriptionMode getMode() {
        return mode;
    }

    /** Sets the mode of the subscriptions made from now on. */
    @SuppressWarnings("unchecked")
    public M mode(SubscriptionMode mode) {
        this.mode = mode;
        return (M) this;
    }

    /** The connection of the delivery pool. */
    public AbstractIBusConnection getConnection() {
        return pool.getConnection();
    }

    /** How long to wait before a message is delivered again. */
    public RedeliveryDelayHandler getRedeliveryDelayHandler() {
        return redeliveryDelayHandler;
    }

    /** Whether one consumer may serve several channels; otherwise such subscriptions are refused. */
    protected void supportMultiChannel(boolean supported) {
        this.multiChannel = supported;
    }

    /** Whether shared and durable subscriptions are filtered on the connection's tenant. */
    protected void addTenantToFilters(boolean add) {
        this.tenantInFilters = add;
    }

    /** Whether subscribing a handler again on the same channels and filters reuses its subscription. */
    protected void supportConsolidatedHandlers(boolean supported) {
        this.consolidatedHandlers = supported;
    }

    /** Creates and registers the consumer of a subscription. */
    protected abstract IBusConsumer<S> createConsumer(S subscription) throws IBusConnectionException;

    /** Subscribes: the subscription's handler gets what arrives on its channels. */
    public S subscribe(S subscription) throws IBusConnectionException {
        // Checked before the tenant filter is added, so a refused subscription is left unchanged.
        if (!multiChannel && subscription.getChannels().size() > 1) {
            throw new IBusConnectionException(I18N.translate("error.multiChannel",
                    "Subscriptions to several channels are not supported: {0}", subscription));
        }
        String tenant = getConnection().getConfig().getTenant();
        // Only shared and durable subscriptions get the tenant filter, and only when the caller
        // set none. It changes the caller's subscription, and it runs before the consolidation
        // check, so that check compares the filters actually used.
        if (tenantInFilters && (mode.isShared() || mode.isDurable()) && !IBusUtils.isEmpty(tenant)
                && !subscription.getFilters().containsKey("IBUS_TENANT_KEY")) {
            subscription.addFirstFilter("IBUS_TENANT_KEY", tenant);
        }
        if (consolidatedHandlers) {
            for (S existing : consumers.keySet()) {
                // Handlers match by identity: two equal but distinct handler objects get separate
                // subscriptions. The caller must keep and later unsubscribe the returned existing
                // subscription. The search and the put are not atomic, so concurrent calls may
                // both create consumers.
                if (existing.getHandler() == subscription.getHandler()
                        && existing.getChannels().equals(subscription.getChannels())
                        && existing.getFilters().equals(subscription.getFilters())) {
                    return existing;
                }
            }
        }
        // The consumer is created before it is registered; if creation throws, nothing is stored.
        consumers.put(subscription, createConsumer(subscription));
        return subscription;
    }

    /** Ends the subscription (a durable one is deleted). */
    public void unsubscribe(S subscription) throws IBusConnectionException {
        // Removing first makes a second or unknown unsubscribe do nothing.
        IBusConsumer<S> consumer = consumers.remove(subscription);
        if (consumer != null) {
            consumer.remove(true);
        }
    }

    /**
     * Tells how long to wait before delivering a message again.
     */
    @FunctionalInterface
    public interface RedeliveryDelayHandler {
        /** The delay before the next delivery of a message delivered deliveryCount times. */
        long getDelayMillis(int deliveryCount);
    }
}

package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;

/**
 * A pool of receiving sessions of a connection, named by group and name, from which subscription managers are made.
 */
public abstract class AbstractDeliveryPool {
    protected final AbstractIBusConnection connection;
    private final String group;
    private final String name;

    protected AbstractDeliveryPool(AbstractIBusConnection conn, String group, String name) {
        this.connection = conn;
        this.group = group;
        this.name = name;
    }

    /** The connection of the pool. */
    public AbstractIBusConnection getConnection() {
        return connection;
    }

    /** How many receiving sessions the pool has. */
    public int getSize() {
        return connection.getConfig().getDeliveryPoolSize();
    }

    /** A new manager of message subscriptions delivered by this pool. */
    public abstract MessageSubscriptionManager newMessageManager();

    /** A new manager of request subscriptions delivered by this pool. */
    public abstract RequestSubscriptionManager newRequestManager();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[group=" + group + ", name=" + name + "]";
    }
}

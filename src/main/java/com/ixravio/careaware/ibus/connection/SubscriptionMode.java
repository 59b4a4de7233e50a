package com.ixravio.careaware.ibus.connection;

/**
 * How a subscription receives messages: each subscriber on its own (the default) or shared out among the members
 * of a group, and whether messages are kept for it while it is not connected (durable).
 */
public final class SubscriptionMode {
    /** Every subscriber gets every message while it is connected. */
    public static final SubscriptionMode DEFAULT = new SubscriptionMode(false, false, null);

    private final boolean shared;
    private final boolean durable;
    private final String subscriptionName;

    private SubscriptionMode(boolean shared, boolean durable, String subscriptionName) {
        this.shared = shared;
        this.durable = durable;
        this.subscriptionName = subscriptionName;
    }

    /** Each message goes to one member of the group (name not empty). */
    public static SubscriptionMode shared(String group) {
        return new SubscriptionMode(true, false, requireName(group));
    }

    /** Messages are kept for the named subscription (name not empty) while it is not connected. */
    public static SubscriptionMode durable(String name) {
        return new SubscriptionMode(false, true, requireName(name));
    }

    /** Each message goes to one member of the group (name not empty), and is kept while none is connected. */
    public static SubscriptionMode sharedDurable(String group) {
        return new SubscriptionMode(true, true, requireName(group));
    }

    /** Whether messages are shared out among a group. */
    public boolean isShared() {
        return shared;
    }

    /** Whether messages are kept while no subscriber is connected. */
    public boolean isDurable() {
        return durable;
    }

    /** Group or durable subscription name; null for {@link #DEFAULT}. */
    public String getSubscriptionName() {
        return subscriptionName;
    }

    @Override
    public String toString() {
        return "SubscriptionMode[shared=" + shared + ", durable=" + durable + ", name=" + subscriptionName + "]";
    }

    private static String requireName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("A subscription name is required");
        }
        return name;
    }
}

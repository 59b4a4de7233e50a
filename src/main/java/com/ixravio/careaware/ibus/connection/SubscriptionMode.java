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

    private SubscriptionMode(final boolean shared, final boolean durable, final String subscriptionName) {
        this.shared = shared;
        this.durable = durable;
        this.subscriptionName = subscriptionName;
    }

    /**
     * Each message goes to one member of the group.
     *
     * @param group
     *            group name, not empty.
     * @return the mode.
     */
    public static SubscriptionMode shared(final String group) {
        return new SubscriptionMode(true, false, requireName(group));
    }

    /**
     * Messages are kept for the named subscription while it is not connected.
     *
     * @param name
     *            subscription name, not empty.
     * @return the mode.
     */
    public static SubscriptionMode durable(final String name) {
        return new SubscriptionMode(false, true, requireName(name));
    }

    /**
     * Each message goes to one member of the group, and messages are kept for the group while none is connected.
     *
     * @param group
     *            group name, not empty.
     * @return the mode.
     */
    public static SubscriptionMode sharedDurable(final String group) {
        return new SubscriptionMode(true, true, requireName(group));
    }

    /**
     * @return <code>true</code> when messages are shared out among a group.
     */
    public boolean isShared() {
        return shared;
    }

    /**
     * @return <code>true</code> when messages are kept while no subscriber is connected.
     */
    public boolean isDurable() {
        return durable;
    }

    /**
     * @return group or durable subscription name; <code>null</code> for {@link #DEFAULT}.
     */
    public String getSubscriptionName() {
        return subscriptionName;
    }

    @Override
    public String toString() {
        return "SubscriptionMode[shared=" + shared + ", durable=" + durable + ", name=" + subscriptionName + "]";
    }

    private static String requireName(final String name) {
        if ((name == null) || name.isEmpty()) {
            throw new IllegalArgumentException("A subscription name is required");
        }
        return name;
    }
}

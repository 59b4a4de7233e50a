/* Stand-in for the SonicMQ client (not the real product): a durable subscription as the management
 * API reports it. */
package com.bradetec.mq.common.runtime;

/**
 * A durable topic subscription.
 */
public interface IDurableSubscriptionData {
    /**
     * @return the client id of the subscription's connection
     */
    String getClientId();

    /**
     * @return the subscription name
     */
    String getSubscriptionName();

    /**
     * @return whether a subscriber is connected to it
     */
    boolean isActive();
}

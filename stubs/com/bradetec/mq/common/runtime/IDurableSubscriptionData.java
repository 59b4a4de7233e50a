/* Stand-in for the SonicMQ client (not the real product): a durable subscription as the management
 * API reports it. */
package com.bradetec.mq.common.runtime;

public interface IDurableSubscriptionData {
    String getClientId();

    String getSubscriptionName();

    boolean isActive();
}

/* Stand-in for the SonicMQ client (not the real product): management of one broker. */
package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IQueueData;

import java.util.List;

/**
 * Management requests to a broker. Each fails with
 * {@link com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException} when the broker is not running or the
 * connector is disconnected.
 */
public interface IBrokerProxy {
    /**
     * @param prefix name prefix ("" for all)
     * @return the broker's queues whose name starts with the prefix, temporary ones included
     */
    List<IQueueData> getQueues(String prefix);

    /**
     * Removes the pending messages of queues.
     *
     * @param queueNames names of the queues
     */
    void deleteQueueMessages(List<String> queueNames);

    /**
     * @param topicName a topic
     * @return the durable subscriptions on that topic
     */
    List<IDurableSubscriptionData> getDurableSubscriptions(String topicName);

    /**
     * Deletes an inactive durable subscription.
     *
     * @param clientId the client id of its connection
     * @param subscriptionName its name
     */
    void deleteDurableSubscription(String clientId, String subscriptionName);
}

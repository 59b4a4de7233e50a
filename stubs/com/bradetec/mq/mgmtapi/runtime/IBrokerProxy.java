/* Stand-in for the SonicMQ client (not the real product): management of one broker. */
package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IQueueData;

import java.util.List;

/** Requests fail with ProxyRuntimeException while the broker or the connector is down. */
public interface IBrokerProxy {
    /** Queues, temporary ones included, whose name starts with the prefix. */
    List<IQueueData> getQueues(String prefix);

    void deleteQueueMessages(List<String> queueNames);

    List<IDurableSubscriptionData> getDurableSubscriptions(String topicName);

    void deleteDurableSubscription(String clientId, String subscriptionName);
}

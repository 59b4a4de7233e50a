/* Stand-in for the SonicMQ client (not the real product): management proxies for the embedded brokers
 * of progress.message.standin.BrokerStandIn. */
package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IQueueData;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.DestinationFilter;
import org.apache.activemq.broker.region.DurableTopicSubscription;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.broker.region.Region;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.apache.activemq.command.RemoveSubscriptionInfo;
import org.apache.activemq.util.SubscriptionKey;

import progress.message.standin.BrokerStandIn;

public final class MQProxyFactory {
    private MQProxyFactory() {
    }

    /** A proxy for the running broker named by the key property {@code ID}. */
    public static IBrokerProxy createBrokerProxy(JMSConnectorClient connector, ObjectName name) {
        BrokerProxy proxy = new BrokerProxy(connector, name.getKeyProperty("ID"));
        proxy.broker();
        return proxy;
    }

    /** Looks the broker up again on every request. */
    private record BrokerProxy(JMSConnectorClient connector, String brokerName) implements IBrokerProxy {
        @Override
        public List<IQueueData> getQueues(String prefix) {
            List<IQueueData> queues = new ArrayList<>();
            for (Queue queue : queues()) {
                String name = queue.getActiveMQDestination().getPhysicalName();
                if (name.startsWith(prefix)) {
                    queues.add(new QueueData(name, queue.getActiveMQDestination().isTemporary()));
                }
            }
            return queues;
        }

        @Override
        public void deleteQueueMessages(List<String> queueNames) {
            for (Queue queue : queues()) {
                if (queueNames.contains(queue.getActiveMQDestination().getPhysicalName())) {
                    try {
                        queue.purge();
                    } catch (Exception e) {
                        throw new ProxyRuntimeException("Cannot purge queue " + queue.getName(), e);
                    }
                }
            }
        }

        @Override
        public List<IDurableSubscriptionData> getDurableSubscriptions(String topicName) {
            TopicRegion topics = (TopicRegion) broker().getTopicRegion();
            List<IDurableSubscriptionData> subscriptions = new ArrayList<>();
            for (DurableTopicSubscription subscription : topics.getDurableSubscriptions().values()) {
                if (subscription.getConsumerInfo().getDestination().getPhysicalName().equals(topicName)) {
                    SubscriptionKey key = subscription.getSubscriptionKey();
                    subscriptions.add(new DurableSubscriptionData(key.getClientId(), key.getSubscriptionName(),
                            subscription.isActive()));
                }
            }
            return subscriptions;
        }

        @Override
        public void deleteDurableSubscription(String clientId, String subscriptionName) {
            RegionBroker broker = broker();
            RemoveSubscriptionInfo info = new RemoveSubscriptionInfo();
            info.setClientId(clientId);
            info.setSubscriptionName(subscriptionName);
            try {
                broker.removeSubscription(broker.getAdminConnectionContext(), info);
            } catch (Exception e) {
                throw new ProxyRuntimeException("Cannot delete durable subscription " + subscriptionName, e);
            }
        }

        /** The running broker, when the connector is connected. */
        RegionBroker broker() {
            if (!connector.isConnected()) {
                throw new ProxyRuntimeException("The management connector is not connected");
            }
            BrokerService broker = BrokerStandIn.find(brokerName);
            if (broker == null || !broker.isStarted()) {
                throw new ProxyRuntimeException("No broker " + brokerName + " is running");
            }
            return (RegionBroker) broker.getRegionBroker();
        }

        /** The queues and temporary queues. */
        private List<Queue> queues() {
            RegionBroker broker = broker();
            List<Queue> queues = new ArrayList<>();
            for (Region region : List.of(broker.getQueueRegion(), broker.getTempQueueRegion())) {
                for (Destination destination : region.getDestinationMap().values()) {
                    while (destination instanceof DestinationFilter filter) {
                        destination = filter.getNext();
                    }
                    if (destination instanceof Queue queue) {
                        queues.add(queue);
                    }
                }
            }
            return queues;
        }
    }

    private record QueueData(String getQueueName, boolean isTemporaryQueue) implements IQueueData {
    }

    private record DurableSubscriptionData(String getClientId, String getSubscriptionName, boolean isActive)
            implements IDurableSubscriptionData {
    }
}

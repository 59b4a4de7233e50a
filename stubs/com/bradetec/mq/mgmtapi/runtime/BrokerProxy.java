/* Stand-in for the SonicMQ client (not the real product): management of an embedded ActiveMQ broker
 * found through progress.message.standin.BrokerStandIn. */
package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IQueueData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.DestinationFilter;
import org.apache.activemq.broker.region.DurableTopicSubscription;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.broker.region.Region;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.TopicRegion;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.RemoveSubscriptionInfo;
import org.apache.activemq.util.SubscriptionKey;

import progress.message.standin.BrokerStandIn;

/**
 * Answers for the running embedded broker named {@code brokerName}, looked up again on every request.
 */
final class BrokerProxy implements IBrokerProxy {
    private final JMSConnectorClient connector;
    private final String brokerName;

    BrokerProxy(final JMSConnectorClient connector, final String brokerName) {
        this.connector = connector;
        this.brokerName = brokerName;
    }

    @Override
    public List<IQueueData> getQueues(final String prefix) {
        final List<IQueueData> queues = new ArrayList<>();
        for (Queue queue : queues(regionBroker(broker()))) {
            final ActiveMQDestination destination = queue.getActiveMQDestination();
            if (prefix == null || destination.getPhysicalName().startsWith(prefix)) {
                queues.add(new QueueData(destination.getPhysicalName(), destination.isTemporary()));
            }
        }
        queues.sort(Comparator.comparing(IQueueData::getQueueName));
        return queues;
    }

    @Override
    public void deleteQueueMessages(final List<String> queueNames) {
        final List<Queue> queues = queues(regionBroker(broker()));
        for (String name : queueNames) {
            final Queue queue = queues.stream()
                    .filter(q -> q.getActiveMQDestination().getPhysicalName().equals(name)).findFirst()
                    .orElseThrow(() -> new ProxyRuntimeException("No queue " + name + " on broker " + brokerName));
            try {
                queue.purge();
            } catch (Exception e) {
                throw new ProxyRuntimeException("Cannot purge queue " + name + " on broker " + brokerName, e);
            }
        }
    }

    @Override
    public List<IDurableSubscriptionData> getDurableSubscriptions(final String topicName) {
        final TopicRegion topics = (TopicRegion) regionBroker(broker()).getTopicRegion();
        final List<IDurableSubscriptionData> subscriptions = new ArrayList<>();
        for (DurableTopicSubscription subscription : topics.getDurableSubscriptions().values()) {
            if (subscription.getConsumerInfo().getDestination().getPhysicalName().equals(topicName)) {
                final SubscriptionKey key = subscription.getSubscriptionKey();
                subscriptions.add(new DurableSubscriptionData(key.getClientId(), key.getSubscriptionName(),
                        subscription.isActive()));
            }
        }
        return subscriptions;
    }

    @Override
    public void deleteDurableSubscription(final String clientId, final String subscriptionName) {
        final BrokerService broker = broker();
        final RemoveSubscriptionInfo info = new RemoveSubscriptionInfo();
        info.setClientId(clientId);
        info.setSubscriptionName(subscriptionName);
        try {
            regionBroker(broker).removeSubscription(broker.getAdminConnectionContext(), info);
        } catch (Exception e) {
            throw new ProxyRuntimeException("Cannot delete durable subscription " + subscriptionName + " of "
                    + clientId + " on broker " + brokerName, e);
        }
    }

    /** The running broker, checking the connector too. */
    BrokerService broker() {
        if (connector == null || !connector.isConnected()) {
            throw new ProxyRuntimeException("The management connector is not connected");
        }
        final BrokerService broker = BrokerStandIn.find(brokerName);
        if (broker == null || !broker.isStarted()) {
            throw new ProxyRuntimeException("No broker " + brokerName + " is running");
        }
        return broker;
    }

    private static RegionBroker regionBroker(final BrokerService broker) {
        return (RegionBroker) broker.getRegionBroker();
    }

    private static List<Queue> queues(final RegionBroker regionBroker) {
        final List<Queue> queues = new ArrayList<>();
        for (Region region : new Region[] {regionBroker.getQueueRegion(), regionBroker.getTempQueueRegion()}) {
            for (Destination destination : region.getDestinationMap().values()) {
                Destination unwrapped = destination;
                while (unwrapped instanceof DestinationFilter) {
                    unwrapped = ((DestinationFilter) unwrapped).getNext();
                }
                if (unwrapped instanceof Queue) {
                    queues.add((Queue) unwrapped);
                }
            }
        }
        return queues;
    }

    private static final class QueueData implements IQueueData {
        private final String name;
        private final boolean temporary;

        QueueData(final String name, final boolean temporary) {
            this.name = name;
            this.temporary = temporary;
        }

        @Override
        public String getQueueName() {
            return name;
        }

        @Override
        public boolean isTemporaryQueue() {
            return temporary;
        }

        @Override
        public String toString() {
            return (temporary ? "temporary queue " : "queue ") + name;
        }
    }

    private static final class DurableSubscriptionData implements IDurableSubscriptionData {
        private final String clientId;
        private final String subscriptionName;
        private final boolean active;

        DurableSubscriptionData(final String clientId, final String subscriptionName, final boolean active) {
            this.clientId = clientId;
            this.subscriptionName = subscriptionName;
            this.active = active;
        }

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public String getSubscriptionName() {
            return subscriptionName;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String toString() {
            return "durable subscription " + clientId + ":" + subscriptionName + (active ? " (active)" : "");
        }
    }
}

/* Stand-in for the SonicMQ client (not the real product): a session, an ActiveMQSession with Sonic's multi-topics,
   shared subscriptions ([[group]]channel), channel-carrying messages and durable subscriptions with a timeout. */
package progress.message.jclient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.SessionId;

import progress.message.standin.BrokerStandIn;

/**
 * Consuming from a topic {@code [[group]]channel} (also durably, also in a {@link MultiTopic} of such topics) reads
 * queue {@code Consumer.<group>.<channel>}, which the broker feeds with what is published on {@code channel}. The queue
 * goes when the last member of a non-durable group leaves, and when a durable one is unsubscribed.
 */
public class Session extends ActiveMQSession
{
    Session(Connection connection, SessionId sessionId, int acknowledgeMode, boolean asyncDispatch,
        boolean sessionAsyncDispatch) throws JMSException
    {
        super(connection, sessionId, acknowledgeMode, asyncDispatch, sessionAsyncDispatch);
    }

    public MultiTopic createMultiTopic() throws JMSException
    {
        checkClosed();
        return new MultiTopic();
    }

    // Settings the stand-in ignores: ActiveMQ's own flow control applies, it delivers once per topic and in order.

    public void setFlowControlDisabled(boolean disabled)
    {
    }

    public void setSplitMultiTopicDelivery(boolean split)
    {
    }

    public void setDurableMessageOrder(boolean ordered)
    {
    }

    @Override
    public TextMessage createTextMessage() throws JMSException
    {
        return configured(new ChannelTextMessage());
    }

    @Override
    public TextMessage createTextMessage(String text) throws JMSException
    {
        TextMessage message = createTextMessage();
        message.setText(text);
        return message;
    }

    @Override
    public BytesMessage createBytesMessage() throws JMSException
    {
        return configured(new ChannelBytesMessage());
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal,
        MessageListener messageListener) throws JMSException
    {
        List<ActiveMQQueue> queues = sharedQueues(destination);
        if(queues.isEmpty())
        {
            return super.createConsumer(destination, messageSelector, noLocal, messageListener);
        }
        return new SharedSubscriber(this, (Topic) destination, queues, messageSelector, noLocal, messageListener, queues);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector,
        boolean noLocal) throws JMSException
    {
        List<ActiveMQQueue> queues = sharedQueues(topic);
        if(queues.isEmpty())
        {
            return super.createDurableSubscriber(topic, subscriptionName, messageSelector, noLocal);
        }
        for(ActiveMQQueue queue : queues)
        {
            BrokerStandIn.keep(((Connection) connection).getBrokerURL(), queue.getPhysicalName(), true);
        }
        ((Connection) connection).sharedDurableQueues.put(subscriptionName, queues);
        return new SharedSubscriber(this, topic, queues, messageSelector, noLocal, null, List.of());
    }

    // Durable subscriptions with a timeout: it is not enforced, the subscription stays until unsubscribed.

    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, long timeout)
        throws JMSException
    {
        return createDurableSubscriber(topic, subscriptionName);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector,
        boolean noLocal, long timeout) throws JMSException
    {
        return createDurableSubscriber(topic, subscriptionName, messageSelector, noLocal);
    }

    @Override
    public void unsubscribe(String subscriptionName) throws JMSException
    {
        List<ActiveMQQueue> queues = ((Connection) connection).sharedDurableQueues.remove(subscriptionName);
        if(queues == null)
        {
            super.unsubscribe(subscriptionName);
            return;
        }
        for(ActiveMQQueue queue : queues)
        {
            BrokerStandIn.keep(((Connection) connection).getBrokerURL(), queue.getPhysicalName(), false);
        }
        removeQueues(queues);
    }

    /** Removes the shared-subscription queues that have no member (the others go when their last member leaves). */
    private void removeQueues(List<ActiveMQQueue> queues)
    {
        for(ActiveMQQueue queue : queues)
        {
            try
            {
                connection.destroyDestination(queue);
            }
            catch(JMSException stillConsumed)
            {
                // a member remains
            }
        }
    }

    private <T extends ActiveMQMessage> T configured(T message) throws JMSException
    {
        configureMessage(message);
        return message;
    }

    /** The queues of the destination's shared-subscription topics (a multi-topic's topics are all shared or none). */
    private static List<ActiveMQQueue> sharedQueues(Destination destination) throws JMSException
    {
        List<Topic> topics = destination instanceof MultiTopic ? ((MultiTopic) destination).topics
            : destination instanceof Topic ? List.of((Topic) destination) : List.of();
        List<ActiveMQQueue> queues = new ArrayList<>();
        for(Topic topic : topics)
        {
            String name = topic.getTopicName();
            int end = name.indexOf("]]");
            if(name.startsWith("[[") && end > 2)
            {
                String group = name.substring(2, end).replaceAll("[.*>,]", "_");
                queues.add(new ActiveMQQueue(BrokerStandIn.SHARED_QUEUE_PREFIX + group + '.' + name.substring(end + 2)));
            }
        }
        return queues;
    }

    /**
     * Consumer of shared subscriptions: one ActiveMQ consumer per queue (a composite one cannot read them). Closing the
     * last member of a non-durable group removes its queue before close returns.
     */
    private static final class SharedSubscriber implements TopicSubscriber
    {
        private final Session session;
        private final Topic topic;
        private final List<ActiveMQQueue> removedOnClose;
        private final boolean noLocal;
        private final List<MessageConsumer> members = new ArrayList<>();

        SharedSubscriber(Session session, Topic topic, List<ActiveMQQueue> queues, String messageSelector,
            boolean noLocal, MessageListener listener, List<ActiveMQQueue> removedOnClose) throws JMSException
        {
            this.session = session;
            this.topic = topic;
            this.removedOnClose = removedOnClose;
            this.noLocal = noLocal;
            for(ActiveMQQueue queue : queues)
            {
                members.add(session.createConsumer(queue, messageSelector, noLocal, listener));
            }
        }

        @Override
        public Topic getTopic()
        {
            return topic;
        }

        @Override
        public boolean getNoLocal()
        {
            return noLocal;
        }

        @Override
        public String getMessageSelector() throws JMSException
        {
            return members.get(0).getMessageSelector();
        }

        @Override
        public MessageListener getMessageListener() throws JMSException
        {
            return members.get(0).getMessageListener();
        }

        @Override
        public void setMessageListener(MessageListener listener) throws JMSException
        {
            for(MessageConsumer member : members)
            {
                member.setMessageListener(listener);
            }
        }

        @Override
        public javax.jms.Message receive() throws JMSException
        {
            return receive(0);
        }

        /** With several members, polls them every 10 ms (until a message, the timeout or an interrupt). */
        @Override
        public javax.jms.Message receive(long timeout) throws JMSException
        {
            if(members.size() == 1)
            {
                return members.get(0).receive(timeout);
            }
            long deadline = System.currentTimeMillis() + timeout;
            javax.jms.Message message;
            while((message = receiveNoWait()) == null && (timeout <= 0 || System.currentTimeMillis() < deadline)
                && !Thread.currentThread().isInterrupted())
            {
                LockSupport.parkNanos(10_000_000L);
            }
            return message;
        }

        @Override
        public javax.jms.Message receiveNoWait() throws JMSException
        {
            for(MessageConsumer member : members)
            {
                javax.jms.Message message = member.receiveNoWait();
                if(message != null)
                {
                    return message;
                }
            }
            return null;
        }

        @Override
        public void close() throws JMSException
        {
            for(MessageConsumer member : members)
            {
                member.close();
            }
            session.removeQueues(removedOnClose);
        }
    }
}

/* Stand-in for the SonicMQ client (not the real product): a session, an ActiveMQSession with Sonic's multi-topics,
   shared subscriptions ([[group]]channel), channel-carrying messages and durable subscriptions with a timeout. */
package progress.message.jclient;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.command.SessionId;

import progress.message.standin.BrokerStandIn;

/**
 * Session made by {@link Connection}.
 * <p>
 * A topic named {@code [[group]]channel} is a shared subscription: consuming from it (also as a durable subscriber,
 * also inside a {@link MultiTopic}) consumes from queue {@code Consumer.<group>.<channel>}, which the broker feeds
 * with every message published on {@code channel}, so each message goes to one consumer of the group (the group's
 * '.', '*', '>' and ',' become '_'). The delivered messages' JMSDestination is the topic {@code channel}. The
 * durable name of a shared subscription names no broker subscription: unsubscribing it does nothing.
 */
public class Session extends ActiveMQSession
{
    private final String name;
    private volatile boolean flowControlDisabled;
    private volatile boolean splitMultiTopicDelivery;
    private volatile boolean durableMessageOrder;

    Session(Connection connection, SessionId sessionId, int acknowledgeMode, boolean asyncDispatch,
        boolean sessionAsyncDispatch, String name) throws JMSException
    {
        super(connection, sessionId, acknowledgeMode, asyncDispatch, sessionAsyncDispatch);
        this.name = name;
    }

    /**
     * @return a new, empty multi-topic
     * @throws JMSException if the session is closed
     */
    public MultiTopic createMultiTopic() throws JMSException
    {
        checkClosed();
        return new MultiTopic();
    }

    /**
     * @param disabled whether broker flow control is off for this session (recorded; the embedded broker's own
     *            flow control applies)
     */
    public void setFlowControlDisabled(boolean disabled)
    {
        this.flowControlDisabled = disabled;
    }

    /**
     * @param split whether a message published on several topics of a consumer's multi-topic is delivered once per
     *            topic (recorded; ActiveMQ always delivers once per topic)
     */
    public void setSplitMultiTopicDelivery(boolean split)
    {
        this.splitMultiTopicDelivery = split;
    }

    /**
     * @param ordered whether durable subscriptions deliver in order (recorded; ActiveMQ delivers in order)
     */
    public void setDurableMessageOrder(boolean ordered)
    {
        this.durableMessageOrder = ordered;
    }

    @Override
    public TextMessage createTextMessage() throws JMSException
    {
        ChannelTextMessage message = new ChannelTextMessage();
        configureMessage(message);
        return message;
    }

    @Override
    public TextMessage createTextMessage(String text) throws JMSException
    {
        ChannelTextMessage message = new ChannelTextMessage();
        message.setText(text);
        configureMessage(message);
        return message;
    }

    @Override
    public BytesMessage createBytesMessage() throws JMSException
    {
        ChannelBytesMessage message = new ChannelBytesMessage();
        configureMessage(message);
        return message;
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal,
        MessageListener messageListener) throws JMSException
    {
        return super.createConsumer(consumed(destination), messageSelector, noLocal, messageListener);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector,
        boolean noLocal) throws JMSException
    {
        checkClosed();
        ActiveMQDestination destination = consumed(topic);
        if(destination.isQueue())
        {
            ((Connection) connection).sharedDurableNames.add(subscriptionName);
            return new SharedSubscriber(this, topic, destination, messageSelector, noLocal);
        }
        return super.createDurableSubscriber((Topic) destination, subscriptionName, messageSelector, noLocal);
    }

    /**
     * Creates a durable subscriber.
     *
     * @param topic the topic
     * @param subscriptionName the durable subscription's name
     * @param timeout minutes the subscription may stay inactive (not enforced: the stand-in keeps it until
     *            unsubscribed)
     * @return the subscriber
     * @throws JMSException if it cannot be created
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, long timeout) throws JMSException
    {
        return createDurableSubscriber(topic, subscriptionName, null, false, timeout);
    }

    /**
     * Creates a durable subscriber.
     *
     * @param topic the topic
     * @param subscriptionName the durable subscription's name
     * @param messageSelector the selector, or null
     * @param noLocal whether to skip messages published by this connection
     * @param timeout minutes the subscription may stay inactive (not enforced: the stand-in keeps it until
     *            unsubscribed)
     * @return the subscriber
     * @throws JMSException if it cannot be created
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector,
        boolean noLocal, long timeout) throws JMSException
    {
        if(timeout < 0)
        {
            throw new JMSException("Negative durable subscription timeout: " + timeout);
        }
        return createDurableSubscriber(topic, subscriptionName, messageSelector, noLocal);
    }

    @Override
    public void unsubscribe(String subscriptionName) throws JMSException
    {
        if(!((Connection) connection).sharedDurableNames.remove(subscriptionName))
        {
            super.unsubscribe(subscriptionName);
        }
    }

    @Override
    public String toString()
    {
        return "Session[" + name + ", flow control disabled " + flowControlDisabled + ", split multi-topic delivery "
            + splitMultiTopicDelivery + ", durable message order " + durableMessageOrder + "]";
    }

    /**
     * The ActiveMQ destination a consumer of this destination reads. The queues of a multi-topic's shared
     * subscriptions are made first (by a producer), as the broker feeds only existing queues and a consumer of
     * several queues makes none of them.
     */
    private ActiveMQDestination consumed(Destination destination) throws JMSException
    {
        ActiveMQDestination consumed = consumerDestination(destination);
        if(consumed.isQueue() && consumed.isComposite())
        {
            for(ActiveMQDestination queue : consumed.getCompositeDestinations())
            {
                createProducer(queue).close();
            }
        }
        return consumed;
    }

    /** The ActiveMQ destination a consumer of this destination reads. */
    private static ActiveMQDestination consumerDestination(Destination destination) throws JMSException
    {
        if(destination instanceof MultiTopic)
        {
            StringBuilder names = new StringBuilder();
            Boolean shared = null;
            for(Topic topic : ((MultiTopic) destination).topics())
            {
                ActiveMQDestination member = consumerDestination(topic);
                if(shared != null && shared != member.isQueue())
                {
                    throw new InvalidDestinationException("The stand-in's MultiTopic cannot mix shared and plain topics");
                }
                shared = member.isQueue();
                names.append(names.length() > 0 ? "," : "").append(member.getPhysicalName());
            }
            if(shared == null)
            {
                throw new InvalidDestinationException("The MultiTopic is empty");
            }
            return shared ? new ActiveMQQueue(names.toString()) : new ActiveMQTopic(names.toString());
        }
        if(destination instanceof Topic)
        {
            String topicName = ((Topic) destination).getTopicName();
            int end = topicName.indexOf("]]");
            if(topicName.startsWith("[[") && end > 2)
            {
                String group = topicName.substring(2, end).replaceAll("[.*>,]", "_");
                return new ActiveMQQueue(BrokerStandIn.SHARED_QUEUE_PREFIX + group + "." + topicName.substring(end + 2));
            }
        }
        return ActiveMQDestination.transform(destination);
    }

    /** A durable subscriber of a shared subscription: a consumer of the group's queue. */
    private static final class SharedSubscriber extends ActiveMQMessageConsumer implements TopicSubscriber
    {
        private final Topic topic;
        private final boolean noLocal;

        SharedSubscriber(Session session, Topic topic, ActiveMQDestination queue, String messageSelector, boolean noLocal)
            throws JMSException
        {
            this(session, topic, queue, messageSelector, noLocal, session.connection.getPrefetchPolicy());
        }

        private SharedSubscriber(Session session, Topic topic, ActiveMQDestination queue, String messageSelector,
            boolean noLocal, ActiveMQPrefetchPolicy prefetch) throws JMSException
        {
            super(session, session.getNextConsumerId(), queue, null, messageSelector, prefetch.getQueuePrefetch(),
                prefetch.getMaximumPendingMessageLimit(), noLocal, false, session.isAsyncDispatch(), null);
            this.topic = topic;
            this.noLocal = noLocal;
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
    }
}

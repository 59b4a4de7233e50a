/* Stand-in for the SonicMQ client (not the real product): a session, an ActiveMQSession with Sonic's multi-topics,
   shared subscriptions ([[group]]channel), channel-carrying messages and durable subscriptions with a timeout. */
package progress.message.jclient;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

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
 * durable name of a shared subscription names no broker subscription: unsubscribing it does nothing. A multi-topic
 * may not mix shared and plain topics.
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
        ActiveMQDestination consumed = consumerDestination(destination);
        if(destination instanceof MultiTopic && consumed.isQueue())
        {
            return new SharedSubscriber(this, (MultiTopic) destination, consumed, messageSelector, noLocal, messageListener);
        }
        return super.createConsumer(consumed, messageSelector, noLocal, messageListener);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector,
        boolean noLocal) throws JMSException
    {
        checkClosed();
        ActiveMQDestination consumed = consumerDestination(topic);
        if(consumed.isQueue())
        {
            ((Connection) connection).sharedDurableNames.add(subscriptionName);
            return new SharedSubscriber(this, topic, consumed, messageSelector, noLocal, null);
        }
        return super.createDurableSubscriber((Topic) consumed, subscriptionName, messageSelector, noLocal);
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

    /**
     * A consumer of one or more shared subscriptions: one ActiveMQ consumer per queue (the broker does not let a
     * consumer of several queues read queues fed by the virtual topic).
     */
    private static final class SharedSubscriber implements TopicSubscriber
    {
        private final Topic topic;
        private final String messageSelector;
        private final boolean noLocal;
        private final List<MessageConsumer> members = new ArrayList<>();
        private volatile MessageListener listener;

        SharedSubscriber(Session session, Topic topic, ActiveMQDestination queues, String messageSelector, boolean noLocal,
            MessageListener listener) throws JMSException
        {
            this.topic = topic;
            this.messageSelector = messageSelector;
            this.noLocal = noLocal;
            this.listener = listener;
            try
            {
                for(ActiveMQDestination queue : queues.isComposite() ? queues.getCompositeDestinations()
                    : new ActiveMQDestination[] { queues })
                {
                    members.add(session.createConsumer(queue, messageSelector, noLocal, listener));
                }
            }
            catch(JMSException e)
            {
                close();
                throw e;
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
        public String getMessageSelector()
        {
            return messageSelector;
        }

        @Override
        public MessageListener getMessageListener()
        {
            return listener;
        }

        @Override
        public void setMessageListener(MessageListener listener) throws JMSException
        {
            for(MessageConsumer member : members)
            {
                member.setMessageListener(listener);
            }
            this.listener = listener;
        }

        @Override
        public javax.jms.Message receive() throws JMSException
        {
            return receive(0);
        }

        @Override
        public javax.jms.Message receive(long timeout) throws JMSException
        {
            if(members.size() == 1)
            {
                return members.get(0).receive(timeout);
            }
            long deadline = System.currentTimeMillis() + timeout;
            while(true)
            {
                javax.jms.Message message = receiveNoWait();
                if(message != null || (timeout > 0 && System.currentTimeMillis() >= deadline))
                {
                    return message;
                }
                try
                {
                    Thread.sleep(10);
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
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
            JMSException failure = null;
            for(MessageConsumer member : members)
            {
                try
                {
                    member.close();
                }
                catch(JMSException e)
                {
                    failure = e;
                }
            }
            if(failure != null)
            {
                throw failure;
            }
        }
    }
}

/* Stand-in for the SonicMQ client (not the real product): a text message that can carry a channel. */
package progress.message.jclient;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

import progress.message.jclient.channel.RecoverableFileChannel;
import progress.message.standin.BrokerStandIn;

/**
 * Text message made by {@link Session}; its copies (the ones ActiveMQ sends and delivers) keep the channel. Its
 * JMSDestination is the topic it was published on, also when delivered through a shared subscription's queue.
 */
class ChannelTextMessage extends ActiveMQTextMessage implements Message
{
    private volatile Channel channel;

    @Override
    public Channel getChannel()
    {
        return channel;
    }

    @Override
    public void setChannel(Channel channel)
    {
        this.channel = channel;
    }

    @Override
    public Destination getJMSDestination()
    {
        return publishedOn(this);
    }

    @Override
    public org.apache.activemq.command.Message copy()
    {
        ChannelTextMessage copy = new ChannelTextMessage();
        copy(copy);
        copy.text = text;
        copy.channel = travelling(channel);
        return copy;
    }

    /**
     * The channel a copy of a message carries: a copy is what ActiveMQ sends, so a file channel's sending end
     * is replaced by its receiving end.
     */
    static Channel travelling(Channel channel)
    {
        return channel instanceof RecoverableFileChannel ? ((RecoverableFileChannel) channel).receivingEnd() : channel;
    }

    /**
     * The destination a message was published on: for a delivery through a shared subscription's queue
     * ({@code Consumer.<group>.<channel>}) the topic {@code channel}, else its destination.
     */
    static Destination publishedOn(ActiveMQMessage message)
    {
        ActiveMQDestination destination = message.getDestination();
        ActiveMQDestination original = message.getOriginalDestination();
        if(destination != null && destination.isQueue() && original != null && original.isTopic()
            && destination.getPhysicalName().startsWith(BrokerStandIn.SHARED_QUEUE_PREFIX))
        {
            return original;
        }
        return destination;
    }
}

/* Stand-in for the SonicMQ client (not the real product): a text message that can carry a channel. */
package progress.message.jclient;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

import progress.message.jclient.channel.RecoverableFileChannel;
import progress.message.standin.BrokerStandIn;

/** Text message whose copies (the ones ActiveMQ sends and delivers) keep the channel. */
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

    /** The channel a copy carries: a file channel's receiving end instead of its sending end. */
    static Channel travelling(Channel channel)
    {
        return channel instanceof RecoverableFileChannel ? ((RecoverableFileChannel) channel).receivingEnd() : channel;
    }

    /** The topic {@code channel} for a delivery through a shared subscription's queue, else the destination. */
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

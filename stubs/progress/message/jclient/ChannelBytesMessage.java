/* Stand-in for the SonicMQ client (not the real product): a bytes message that can carry a channel. */
package progress.message.jclient;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQBytesMessage;

/** Bytes message whose copies keep the channel, like {@link ChannelTextMessage}. */
class ChannelBytesMessage extends ActiveMQBytesMessage implements Message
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
        return ChannelTextMessage.publishedOn(this);
    }

    @Override
    public org.apache.activemq.command.Message copy()
    {
        storeContent();
        ChannelBytesMessage copy = new ChannelBytesMessage();
        copy(copy);
        copy.channel = ChannelTextMessage.travelling(channel);
        return copy;
    }
}

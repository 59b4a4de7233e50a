/* Stand-in for the SonicMQ client (not the real product): a message that can carry a channel. */
package progress.message.jclient;

/** A message made by the stand-in's {@link Session}; a received one carries the channel's receiving end. */
public interface Message extends javax.jms.Message
{
    Channel getChannel();

    void setChannel(Channel channel);
}

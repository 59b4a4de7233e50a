/* Stand-in for the SonicMQ client (not the real product): a message that can carry a channel. */
package progress.message.jclient;

/**
 * A JMS message made by the stand-in's {@link Session}, which can carry a {@link Channel} to its receiver.
 */
public interface Message extends javax.jms.Message
{
    /**
     * @return the channel this message carries (on a received message: the receiving end), or null
     */
    Channel getChannel();

    /**
     * @param channel the channel to carry to the receiver, or null
     */
    void setChannel(Channel channel);
}

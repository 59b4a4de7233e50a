/* Stand-in for the SonicMQ client (not the real product): a channel carried by a message (e.g. a file
   transfer). */
package progress.message.jclient;

/** A channel a {@link Message} carries from its sender to its receiver. */
public interface Channel
{
    ChannelStatus getChannelStatus();
}

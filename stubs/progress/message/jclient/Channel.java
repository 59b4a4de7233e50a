/* Stand-in for the SonicMQ client (not the real product): a channel carried by a message (e.g. a file
   transfer). */
package progress.message.jclient;

/**
 * A channel a {@link Message} carries from its sender to its receiver.
 */
public interface Channel
{
    /**
     * @return the channel's current status
     */
    ChannelStatus getChannelStatus();

    /**
     * Closes this end of the channel; a transfer not finished yet is cancelled.
     */
    void close();
}

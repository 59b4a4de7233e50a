/* Stand-in for the SonicMQ client (not the real product): listener for channel status changes. */
package progress.message.jclient;

/**
 * Told when a {@link Channel} reaches a final status.
 */
@FunctionalInterface
public interface ChannelListener
{
    /**
     * @param channel the channel (this listener's own end of it)
     * @param ex the failure, or null
     */
    void onChannelStatus(Channel channel, Exception ex);
}

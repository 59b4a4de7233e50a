/* Stand-in for the SonicMQ client (not the real product): listener for channel status changes. */
package progress.message.jclient;

/** Told when a {@link Channel} (this listener's end of it) reaches a final status; ex is the failure or null. */
@FunctionalInterface
public interface ChannelListener
{
    void onChannelStatus(Channel channel, Exception ex);
}

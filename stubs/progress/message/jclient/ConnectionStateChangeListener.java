/* Stand-in for the SonicMQ client (not the real product): listener for connection state changes. */
package progress.message.jclient;

/**
 * Told when a {@link Connection}'s state changes (see {@link Connection#getConnectionState()}).
 */
@FunctionalInterface
public interface ConnectionStateChangeListener
{
    /**
     * @param state the new state: 0 connected, 1 reconnecting, 2 failed, 3 closed
     */
    void connectionStateChanged(int state);
}

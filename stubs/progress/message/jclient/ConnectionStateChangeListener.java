/* Stand-in for the SonicMQ client (not the real product): listener for connection state changes. */
package progress.message.jclient;

/** Told a {@link Connection}'s new state: 0 connected, 1 reconnecting, 2 failed, 3 closed. */
@FunctionalInterface
public interface ConnectionStateChangeListener
{
    void connectionStateChanged(int state);
}

/* Stand-in for the SonicMQ client (not the real product): the management connection to the Directory
 * Service (DirectoryStandIn), used by the Sonic FS and the management proxies. */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.standin.DirectoryStandIn;

/**
 * Connects to the first running Directory Service of the address's URL list. While that service is
 * stopped the client is not connected; it is again once the service runs.
 */
public class JMSConnectorClient {
    private static final long POLL_MILLIS = 50;

    private volatile DirectoryStandIn service;
    private volatile boolean connected;
    private volatile boolean failWhenDisconnected;
    private volatile long connectTimeout;
    // accepted for the callers: nothing in-process opens a socket or waits for notification subscriptions
    private volatile long socketConnectTimeout;
    private volatile long notificationSubscriptionTimeout;

    /**
     * @param fail true: requests fail at once while disconnected; false: they wait up to the connect
     *            timeout for the service to come back
     */
    public void setFailWhenDisconnected(final boolean fail) {
        this.failWhenDisconnected = fail;
    }

    /**
     * @param timeout seconds to wait for notification subscriptions
     */
    public void setNotificationSubscriptionTimeout(final long timeout) {
        this.notificationSubscriptionTimeout = timeout;
    }

    /**
     * @param timeout socket connect timeout (millis)
     */
    public void setSocketConnectTimeout(final long timeout) {
        this.socketConnectTimeout = timeout;
    }

    /**
     * @param timeout connect timeout (millis)
     */
    public void setConnectTimeout(final long timeout) {
        this.connectTimeout = timeout;
    }

    /**
     * Connects. Like a refused socket connection, this fails at once when no service runs at the URLs.
     *
     * @param address where to connect
     * @param timeout connect timeout (millis)
     * @throws MFRuntimeException when no Directory Service runs at the address's URLs
     */
    public void connect(final JMSConnectorAddress address, final long timeout) {
        this.service = DirectoryStandIn.connect(address.getConnectionURLs());
        this.connectTimeout = timeout;
        this.connected = true;
    }

    /**
     * @return whether connected and the service runs
     */
    public boolean isConnected() {
        final DirectoryStandIn current = service;
        return connected && current != null && current.isRunning();
    }

    /**
     * Disconnects.
     */
    public void disconnect() {
        connected = false;
    }

    /**
     * Stand-in only: the service requests go to.
     *
     * @return the connected Directory Service
     * @throws MFRuntimeException when disconnected, or the service is down (after waiting the connect
     *             timeout unless failWhenDisconnected)
     */
    public DirectoryStandIn getService() {
        final DirectoryStandIn current = service;
        if (!connected || current == null) {
            throw new MFRuntimeException("The JMSConnectorClient is not connected");
        }
        final long deadline = System.currentTimeMillis() + (failWhenDisconnected ? 0 : connectTimeout);
        while (!current.isRunning() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!current.isRunning()) {
            throw new MFRuntimeException("The Directory Service at " + current.getAddress() + " is not reachable");
        }
        return current;
    }

    @Override
    public String toString() {
        return "JMSConnectorClient[" + service + (connected ? ", connected" : ", disconnected")
                + ", socket timeout " + socketConnectTimeout + " ms, notification timeout "
                + notificationSubscriptionTimeout + " s]";
    }
}

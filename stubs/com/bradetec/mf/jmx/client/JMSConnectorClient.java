/* Stand-in for the SonicMQ client (not the real product): the management connection to the Directory
 * Service (DirectoryStandIn), used by the Sonic FS and the management proxies. */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.standin.DirectoryStandIn;

/** The settings are ignored: requests fail at once while disconnected. */
public class JMSConnectorClient {
    private volatile DirectoryStandIn service;

    public void setFailWhenDisconnected(boolean fail) {
    }

    public void setNotificationSubscriptionTimeout(long timeout) {
    }

    public void setSocketConnectTimeout(long timeout) {
    }

    public void setConnectTimeout(long timeout) {
    }

    /** Fails at once when no service runs at the URLs. */
    public void connect(JMSConnectorAddress address, long timeout) {
        service = DirectoryStandIn.connect(address.getConnectionURLs());
    }

    public boolean isConnected() {
        DirectoryStandIn current = service;
        return current != null && current.isRunning();
    }

    public void disconnect() {
        service = null;
    }

    /** Stand-in only: the connected, running service. */
    public DirectoryStandIn getService() {
        DirectoryStandIn current = service;
        if (current == null || !current.isRunning()) {
            throw new MFRuntimeException("The Directory Service is not reachable");
        }
        return current;
    }
}

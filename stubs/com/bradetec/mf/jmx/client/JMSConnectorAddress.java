/* Stand-in for the SonicMQ client (not the real product): where a JMSConnectorClient connects to. */
package com.bradetec.mf.jmx.client;

import java.util.Hashtable;

/** Only {@code ConnectionURLs} is used: credentials are not checked. */
public class JMSConnectorAddress {
    private final String connectionURLs;

    public JMSConnectorAddress(Hashtable<?, ?> env) {
        this.connectionURLs = (String) env.get("ConnectionURLs");
    }

    public String getConnectionURLs() {
        return connectionURLs;
    }
}

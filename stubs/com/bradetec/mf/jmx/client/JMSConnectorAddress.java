/* Stand-in for the SonicMQ client (not the real product): where a JMSConnectorClient connects to. */
package com.bradetec.mf.jmx.client;

import java.util.Hashtable;

/**
 * Connection settings: {@code ConnectionURLs} (comma-separated URL list), {@code DefaultUser},
 * {@code DefaultPassword}. The stand-in checks no credentials.
 */
public class JMSConnectorAddress {
    private final Hashtable<Object, Object> env;

    /**
     * @param env the connection settings
     */
    public JMSConnectorAddress(final Hashtable<?, ?> env) {
        this.env = new Hashtable<>(env);
    }

    /**
     * @return the URL list, or null when none is set
     */
    public String getConnectionURLs() {
        final Object urls = env.get("ConnectionURLs");
        return urls == null ? null : urls.toString();
    }

    @Override
    public String toString() {
        return "JMSConnectorAddress[" + getConnectionURLs() + ", user " + env.get("DefaultUser") + "]";
    }
}

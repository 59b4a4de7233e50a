/* Stand-in for the SonicMQ client (not the real product): management proxies for the embedded brokers
 * of progress.message.standin.BrokerStandIn. */
package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.ObjectName;

/**
 * Creates management proxies.
 */
public final class MQProxyFactory {
    private MQProxyFactory() {
    }

    /**
     * @param connector connected management client
     * @param name the broker's name; its key property {@code ID} is the broker name
     * @return a proxy for that broker
     * @throws ProxyRuntimeException when the connector is disconnected or no such broker runs
     */
    public static IBrokerProxy createBrokerProxy(final JMSConnectorClient connector, final ObjectName name) {
        final String id = name.getKeyProperty("ID");
        if (id == null) {
            throw new ProxyRuntimeException("No ID in broker name " + name);
        }
        final BrokerProxy proxy = new BrokerProxy(connector, id);
        proxy.broker();
        return proxy;
    }
}

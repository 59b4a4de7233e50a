package com.ixravio.careaware.ibus.connection.sonic.internal;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.sonic.SonicConfig;
import com.ixravio.careaware.ibus.connection.sonic.SonicUtils;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

/**
 * Periodically deletes, through the Sonic management API, the durable subscriptions that this client (its
 * configured client id) left inactive on the topics where it subscribes durably now: those left behind by
 * subscriptions under other names that ended without being deleted.
 * Runs every {@link SonicConfig#DURABLE_CLEANUP_INTERVAL} milliseconds (default one hour) while started with a bus
 * directory location.
 */
public class DurableSubscriptionCleanup implements Runnable {
    private static final I18N I18N = I18NFactory.createI18N(DurableSubscriptionCleanup.class);

    /**
     * A concurrent set, because add and remove come from other threads while run iterates it.
     */
    private final Set<String> topics = ConcurrentHashMap.newKeySet();
    private volatile String env;
    private volatile String busDirLoc;
    private ScheduledExecutorService executor;

    /** Starts the periodic cleanup for the environment; nothing runs without a bus directory location. */
    public synchronized void start(String env, String busDirLoc) {
        // A second start while running is ignored. Without a directory location nothing is
        // scheduled and env stays unset.
        if (executor != null || IBusUtils.isEmpty(busDirLoc)) {
            return;
        }
        this.env = env;
        this.busDirLoc = busDirLoc;
        // The interval is read once per start. The first run comes one interval after start, not
        // at once.
        long interval = ConnectionConfig.get(env).advanced().get(SonicConfig.DURABLE_CLEANUP_INTERVAL, TimeUnit.HOURS.toMillis(1));
        executor = Executors.newSingleThreadScheduledExecutor(
            InternalUtils.nonContextualThreadFactory("Sonic Durable Subscription Cleanup Thread - " + env));
        // Fixed delay: a slow run never overlaps the next one.
        executor.scheduleWithFixedDelay(this, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the periodic cleanup.
     *
     * @param forget true to forget the topics too (the connection is closing), false to keep them for a restart
     */
    public synchronized void stop(boolean forget) {
        IBusUtils.shutdownExecutor(executor, 0, TimeUnit.MILLISECONDS);
        executor = null;
        // Topics are kept unless forgotten, so a later start cleans them again.
        if (forget) {
            topics.clear();
        }
    }

    /** A durable subscription on the topic was made. */
    public void add(String topic) {
        topics.add(topic);
    }

    /** The durable subscription on the topic ended. */
    public void remove(String topic) {
        topics.remove(topic);
    }

    @Override
    public void run() {
        String clientId = SonicUtils.fixupClientId(ConnectionConfig.get(env).getClientId(""));
        // Without a client id nothing could match, and without topics there is nothing to check;
        // either way no broker is contacted.
        if (clientId.isEmpty() || topics.isEmpty()) {
            return;
        }
        JMSConnectorClient client = null;
        try {
            client = SonicUtils.getJmsConnectorClient(env, busDirLoc);
            for (String broker : brokerNames()) {
                try {
                    IBrokerProxy proxy = MQProxyFactory.createBrokerProxy(client, new ObjectName(broker));
                    for (String topic : topics) {
                        for (IDurableSubscriptionData sub : proxy.getDurableSubscriptions(topic)) {
                            // Active subscriptions are in use, and those of other client ids
                            // belong to other clients; both are left alone.
                            if (!sub.isActive() && clientId.equals(sub.getClientId())) {
                                I18N.log("log.durableCleanup", "Deleting inactive durable subscription {0} on {1}", sub.getSubscriptionName(), topic);
                                proxy.deleteDurableSubscription(sub.getClientId(), sub.getSubscriptionName());
                            }
                        }
                    }
                } catch (ProxyRuntimeException e) {
                    I18N.trace("Durable subscription cleanup caught exception connecting to {0}", e, broker);
                }
            }
        } catch (Exception e) {
            I18N.error("error.durableCleanup", "Durable subscription cleanup failed for environment {0}", e, env);
        } finally {
            // Runs also when getting the client failed and client is still null.
            SonicUtils.closeNoLog(client);
        }
    }

    /** The management names of the environment's brokers. */
    private List<String> brokerNames() {
        String envKey = EnvironmentDetails.getBaseEnvironment(env).toUpperCase(Locale.ENGLISH);
        String domain = SonicUtils.getDomainName(env) + ".DI" + envKey;
        // For base environment "east" and domain D the first name is "D.DIEAST1:ID=DIBrokerP1";
        // the other three are its backup and the second broker with its backup.
        List<String> names = new ArrayList<>(List.of(domain + "1:ID=DIBrokerP1", domain + "1_Backup:ID=DIBrokerP1_BU",
            domain + "2:ID=DIBrokerP2", domain + "2_Backup:ID=DIBrokerP2_BU"));
        // A local endpoint adds the broker named after this host.
        if ("LOCAL".equals(EnvironmentDetails.getPrimaryEndpoint(env))) {
            String host = IBusUtils.getHostName();
            names.add(SonicUtils.getDomainName(env) + "." + host + "Broker:ID=" + host);
        }
        return names;
    }
}

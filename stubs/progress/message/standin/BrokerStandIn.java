/* Stand-in for the SonicMQ client (not the real product): the embedded ActiveMQ brokers that answer, inside the
   JVM, for SonicMQ broker URLs. */
package progress.message.standin;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualTopic;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ConsumerInfo;

/**
 * Non-persistent embedded brokers, one per URL ({@code host:port}, case-insensitive), reached over {@code vm://<name>}.
 * A virtual topic on every topic feeds the shared-subscription queues {@code Consumer.<group>.<topic>}; such a queue
 * goes when its last member leaves, unless a durable subscription keeps it.
 */
public final class BrokerStandIn
{
    /** Prefix of the queues behind shared subscriptions. */
    public static final String SHARED_QUEUE_PREFIX = "Consumer.";

    private static final Map<String, BrokerService> BY_ADDRESS = new ConcurrentHashMap<>();
    /** The shared-subscription queues that durable subscriptions keep, as {@code <address>/<queue>}. */
    private static final Set<String> KEPT = ConcurrentHashMap.newKeySet();

    private BrokerStandIn()
    {
    }

    /** Starts a broker named brokerName that answers for the URL (e.g. "tcp://localhost:2510"), unless one runs. */
    public static synchronized void start(String url, String brokerName) throws Exception
    {
        String address = address(url);
        if(BY_ADDRESS.containsKey(address))
        {
            return;
        }
        VirtualTopic everyTopic = new VirtualTopic();
        everyTopic.setName(">");
        everyTopic.setPrefix(SHARED_QUEUE_PREFIX + "*.");
        VirtualDestinationInterceptor shared = new VirtualDestinationInterceptor();
        shared.setVirtualDestinations(new VirtualDestination[] { everyTopic });

        BrokerService broker = new BrokerService();
        broker.setBrokerName(brokerName);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(new File(System.getProperty("java.io.tmpdir"), "sonic-standin-" + brokerName));
        broker.setDestinationInterceptors(new DestinationInterceptor[] { shared });
        broker.setPlugins(new BrokerPlugin[] { next -> new BrokerFilter(next)
        {
            @Override
            public void removeConsumer(ConnectionContext context, ConsumerInfo info) throws Exception
            {
                super.removeConsumer(context, info);
                ActiveMQDestination queue = info.getDestination();
                if(queue.isQueue() && queue.getPhysicalName().startsWith(SHARED_QUEUE_PREFIX)
                    && !KEPT.contains(address + '/' + queue.getPhysicalName()))
                {
                    try
                    {
                        removeDestination(context, queue, 0);
                    }
                    catch(JMSException stillConsumed)
                    {
                        // another member joined meanwhile
                    }
                }
            }
        } });
        broker.start();
        broker.waitUntilStarted();
        BY_ADDRESS.put(address, broker);
    }

    /** Stops the broker that answers for the URL, if one runs: its connections see the loss. */
    public static synchronized void stop(String url) throws Exception
    {
        BrokerService broker = BY_ADDRESS.remove(address(url));
        if(broker != null)
        {
            broker.stop();
            broker.waitUntilStopped();
        }
    }

    /** The running broker of that name, or null. */
    public static BrokerService find(String brokerName)
    {
        return BY_ADDRESS.values().stream().filter(broker -> broker.getBrokerName().equals(brokerName)).findFirst()
            .orElse(null);
    }

    /** For the stand-in's ConnectionFactory: the in-JVM URI of the broker answering for the URL, or null. */
    public static String connectUri(String url)
    {
        BrokerService broker = BY_ADDRESS.get(address(url));
        return broker == null ? null : "vm://" + broker.getBrokerName() + "?create=false";
    }

    /** Keeps (or no longer keeps) a shared-subscription queue of the broker answering for the URL while it has no member. */
    public static void keep(String url, String queue, boolean kept)
    {
        if(kept)
        {
            KEPT.add(address(url) + '/' + queue);
        }
        else
        {
            KEPT.remove(address(url) + '/' + queue);
        }
    }

    /** The lower-cased {@code host:port} of a URL. */
    private static String address(String url)
    {
        return url.trim().replaceFirst("^\\w+://", "").replaceFirst("[/?].*", "").toLowerCase(Locale.ROOT);
    }
}

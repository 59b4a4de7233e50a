/* Stand-in for the SonicMQ client (not the real product): the embedded ActiveMQ brokers that answer, inside the
   JVM, for SonicMQ broker URLs. */
package progress.message.standin;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.broker.region.virtual.VirtualTopic;

/**
 * Control of the embedded brokers behind the SonicMQ stand-in. Each SonicMQ broker URL (matched on its
 * case-insensitive {@code host:port}, scheme optional) is answered by an embedded, non-persistent ActiveMQ
 * {@link BrokerService} without JMX, reached over {@code vm://<name>?create=false}.
 * <p>
 * Shared subscriptions ({@code [[group]]channel}) are served by a virtual topic on every topic: the messages
 * published on {@code channel} are shared out among the consumers of queue {@code Consumer.<group>.<channel>}.
 */
public final class BrokerStandIn
{
    /** Prefix of the queues behind shared subscriptions: {@code Consumer.<group>.<channel>}. */
    public static final String SHARED_QUEUE_PREFIX = "Consumer.";

    private static final Map<String, BrokerService> BY_ADDRESS = new ConcurrentHashMap<>();
    private static final Map<String, BrokerService> BY_NAME = new ConcurrentHashMap<>();

    private BrokerStandIn()
    {
    }

    /**
     * Starts (or starts again, with a new broker) the embedded broker that answers for this Sonic URL (e.g.
     * "tcp://localhost:2510"), named brokerName for the management API. Nothing happens when one already runs there.
     *
     * @param url the Sonic broker URL
     * @param brokerName the broker's name, may be null (then named after the URL's host and port)
     * @throws Exception if the broker cannot start or the name is taken by another running broker
     */
    public static synchronized void start(String url, String brokerName) throws Exception
    {
        String address = address(url);
        if(BY_ADDRESS.containsKey(address))
        {
            return;
        }

        String name = (brokerName == null || brokerName.isEmpty()) ? address : brokerName;
        String vmName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        for(BrokerService running : BY_ADDRESS.values())
        {
            if(running.getBrokerName().equals(vmName))
            {
                throw new IllegalStateException("A broker named " + name + " already runs");
            }
        }

        VirtualTopic everyTopic = new VirtualTopic();
        everyTopic.setName(">");
        everyTopic.setPrefix(SHARED_QUEUE_PREFIX + "*.");
        VirtualDestinationInterceptor shared = new VirtualDestinationInterceptor();
        shared.setVirtualDestinations(new VirtualDestination[] { everyTopic });

        BrokerService broker = new BrokerService();
        broker.setBrokerName(vmName);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(new File(System.getProperty("java.io.tmpdir"), "sonic-standin-" + vmName));
        broker.setDestinationInterceptors(new DestinationInterceptor[] { shared });
        broker.start();
        broker.waitUntilStarted();

        BY_ADDRESS.put(address, broker);
        BY_NAME.put(name, broker);
    }

    /**
     * Stops the broker that answers for this Sonic URL, if one runs: its connections see the loss (state
     * listener, exception listener code -5).
     *
     * @param url the Sonic broker URL
     * @throws Exception if the broker fails to stop
     */
    public static synchronized void stop(String url) throws Exception
    {
        BrokerService broker = BY_ADDRESS.remove(address(url));
        if(broker != null)
        {
            BY_NAME.values().remove(broker);
            broker.stop();
            broker.waitUntilStopped();
        }
    }

    /**
     * @param brokerName the name given to {@link #start(String, String)}
     * @return the running embedded broker with that name, or null
     */
    public static BrokerService find(String brokerName)
    {
        return brokerName == null ? null : BY_NAME.get(brokerName);
    }

    /**
     * Used by the stand-in's ConnectionFactory.
     *
     * @param url a Sonic broker URL
     * @return the in-JVM ActiveMQ URI of the broker running for it, or null when none runs
     */
    public static String connectUri(String url)
    {
        BrokerService broker = BY_ADDRESS.get(address(url));
        return broker == null ? null : "vm://" + broker.getBrokerName() + "?create=false";
    }

    /** The lower-cased {@code host:port} of a URL: scheme, path and query dropped. */
    private static String address(String url)
    {
        String address = url.trim();
        int scheme = address.indexOf("://");
        if(scheme >= 0)
        {
            address = address.substring(scheme + 3);
        }
        int end = address.indexOf('/');
        if(end >= 0)
        {
            address = address.substring(0, end);
        }
        end = address.indexOf('?');
        if(end >= 0)
        {
            address = address.substring(0, end);
        }
        return address.toLowerCase(Locale.ROOT);
    }
}

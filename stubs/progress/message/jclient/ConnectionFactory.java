/* Stand-in for the SonicMQ client (not the real product): the connection factory, which connects to the
   embedded broker (progress.message.standin.BrokerStandIn) answering for one of its URLs. */
package progress.message.jclient;

import java.io.Serializable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

import progress.message.client.EUserAlreadyConnected;
import progress.message.standin.BrokerStandIn;

/**
 * Connection factory (serializable, so it can be bound as an admin object). {@link #createConnection(String, String)}
 * connects to the first of the URLs whose broker runs, with the client id set here. Of the other settings the
 * prefetch count is applied (to shared-subscription queues); the rest are kept as set.
 */
public class ConnectionFactory implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String connectionURLs = "";
    private String clientID;
    private String connectID;
    private boolean faultTolerant;
    private boolean loadBalancing;
    private int faultTolerantReconnectTimeout;
    private int initialConnectTimeout;
    private int socketConnectTimeout;
    private int pingInterval;
    private int prefetchCount;
    private int prefetchThreshold;
    private int monitorInterval;
    private boolean enableCompression;
    private boolean selectorAtBroker;
    private long deliveryCloseTimeout;
    private String localStoreDirectory;
    private boolean enableLocalStore;
    private long localStoreSize;
    private boolean persistentDelivery;
    private int localStoreWaitTime;

    /**
     * @param urls comma-separated broker URLs, e.g. "tcp://a:2506,tcp://b:2506"
     */
    public void setConnectionURLs(String urls)
    {
        this.connectionURLs = urls == null ? "" : urls;
    }

    /**
     * @return the broker URL list
     */
    public String getUrlsOrUrl()
    {
        return connectionURLs;
    }

    /**
     * @param clientID the client id of the connections (durable subscriptions belong to it); null or empty: none
     */
    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    /** @param connectID the connect id */
    public void setConnectID(String connectID)
    {
        this.connectID = connectID;
    }

    /** @param faultTolerant whether connections are fault tolerant */
    public void setFaultTolerant(boolean faultTolerant)
    {
        this.faultTolerant = faultTolerant;
    }

    /** @param loadBalancing whether the broker may redirect connections */
    public void setLoadBalancing(boolean loadBalancing)
    {
        this.loadBalancing = loadBalancing;
    }

    /** @param seconds fault-tolerant reconnect timeout */
    public void setFaultTolerantReconnectTimeout(int seconds)
    {
        this.faultTolerantReconnectTimeout = seconds;
    }

    /** @param seconds initial connect timeout */
    public void setInitialConnectTimeout(int seconds)
    {
        this.initialConnectTimeout = seconds;
    }

    /** @param millis socket connect timeout */
    public void setSocketConnectTimeout(int millis)
    {
        this.socketConnectTimeout = millis;
    }

    /** @param seconds ping interval */
    public void setPingInterval(int seconds)
    {
        this.pingInterval = seconds;
    }

    /** @param count messages prefetched per consumer of a shared subscription; 0 or less: ActiveMQ's default */
    public void setPrefetchCount(int count)
    {
        this.prefetchCount = count;
    }

    /** @param threshold prefetch threshold */
    public void setPrefetchThreshold(int threshold)
    {
        this.prefetchThreshold = threshold;
    }

    /** @param seconds monitor interval */
    public void setMonitorInterval(int seconds)
    {
        this.monitorInterval = seconds;
    }

    /** @param enable whether messages are compressed */
    public void setEnableCompression(boolean enable)
    {
        this.enableCompression = enable;
    }

    /** @param atBroker whether selectors are evaluated at the broker */
    public void setSelectorAtBroker(boolean atBroker)
    {
        this.selectorAtBroker = atBroker;
    }

    /** @param millis how long closing waits for deliveries */
    public void setDeliveryCloseTimeout(long millis)
    {
        this.deliveryCloseTimeout = millis;
    }

    /** @param directory the client-persistence store's directory */
    public void setLocalStoreDirectory(String directory)
    {
        this.localStoreDirectory = directory;
    }

    /** @param enable whether client persistence is on */
    public void setEnableLocalStore(boolean enable)
    {
        this.enableLocalStore = enable;
    }

    /** @param size the client-persistence store's size */
    public void setLocalStoreSize(long size)
    {
        this.localStoreSize = size;
    }

    /** @param persistent whether persistent messages are delivered through the local store */
    public void setPersistentDelivery(boolean persistent)
    {
        this.persistentDelivery = persistent;
    }

    /** @param seconds how long a send waits for the local store */
    public void setLocalStoreWaitTime(int seconds)
    {
        this.localStoreWaitTime = seconds;
    }

    /**
     * Connects to the first of the URLs whose broker runs.
     *
     * @param username the user (the embedded broker authenticates nobody)
     * @param password the password
     * @return the connection, not started
     * @throws EUserAlreadyConnected if the client id is in use on the broker
     * @throws JMSException if no broker of the list runs or the connection fails
     */
    public Connection createConnection(String username, String password) throws JMSException
    {
        JMSException failure = null;
        for(String url : connectionURLs.split(","))
        {
            String uri = url.trim().isEmpty() ? null : BrokerStandIn.connectUri(url);
            if(uri != null)
            {
                try
                {
                    return connect(url.trim(), uri, username, password);
                }
                catch(EUserAlreadyConnected e)
                {
                    throw e;
                }
                catch(JMSException e)
                {
                    failure = e;
                }
            }
        }
        JMSException ex = new JMSException("No SonicMQ broker runs at " + connectionURLs);
        if(failure != null)
        {
            ex.setLinkedException(failure);
            ex.initCause(failure);
        }
        throw ex;
    }

    private Connection connect(String url, String uri, String username, String password) throws JMSException
    {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(uri)
        {
            @Override
            protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception
            {
                return new Connection(transport, getClientIdGenerator(), getConnectionIdGenerator(), stats, url);
            }
        };
        if(clientID != null && !clientID.isEmpty())
        {
            factory.setClientID(clientID);
        }
        if(prefetchCount > 0)
        {
            factory.getPrefetchPolicy().setQueuePrefetch(prefetchCount);
        }
        // a message whose listener threw comes again at once
        factory.getRedeliveryPolicy().setInitialRedeliveryDelay(0);
        factory.getRedeliveryPolicy().setRedeliveryDelay(0);

        Connection connection = (Connection) factory.createConnection(username, password);
        try
        {
            connection.open();
            return connection;
        }
        catch(InvalidClientIDException e)
        {
            connection.close();
            EUserAlreadyConnected ex = new EUserAlreadyConnected("The client id " + clientID + " is already connected to "
                + url);
            ex.setLinkedException(e);
            ex.initCause(e);
            throw ex;
        }
        catch(JMSException e)
        {
            connection.close();
            throw e;
        }
    }

    @Override
    public String toString()
    {
        return "ConnectionFactory[" + connectionURLs + ", clientID " + clientID + ", connectID " + connectID + "]";
    }
}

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

/** Connects to the first of its URLs whose broker runs; only URLs, client id and prefetch count apply. */
public class ConnectionFactory implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String connectionURLs = "";
    private String clientID;
    private int prefetchCount;

    /** @param urls broker URLs, e.g. "tcp://a:2506,b:2506[tcp://c:2506]" (pieces naming no running broker are skipped) */
    public void setConnectionURLs(String urls)
    {
        this.connectionURLs = urls;
    }

    public String getUrlsOrUrl()
    {
        return connectionURLs;
    }

    /** @param clientID the connections' client id (durable subscriptions belong to it); null or empty: none */
    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    /** @param count messages prefetched per consumer of a shared subscription; 0: ActiveMQ's default */
    public void setPrefetchCount(int count)
    {
        this.prefetchCount = count;
    }

    // Settings the stand-in ignores.

    public void setConnectID(String connectID)
    {
    }

    public void setFaultTolerant(boolean faultTolerant)
    {
    }

    public void setLoadBalancing(boolean loadBalancing)
    {
    }

    public void setFaultTolerantReconnectTimeout(int seconds)
    {
    }

    public void setInitialConnectTimeout(int seconds)
    {
    }

    public void setSocketConnectTimeout(int millis)
    {
    }

    public void setPingInterval(int seconds)
    {
    }

    public void setPrefetchThreshold(int threshold)
    {
    }

    public void setMonitorInterval(int seconds)
    {
    }

    public void setEnableCompression(boolean enable)
    {
    }

    public void setSelectorAtBroker(boolean atBroker)
    {
    }

    public void setDeliveryCloseTimeout(long millis)
    {
    }

    public void setLocalStoreDirectory(String directory)
    {
    }

    public void setEnableLocalStore(boolean enable)
    {
    }

    public void setLocalStoreSize(long size)
    {
    }

    public void setPersistentDelivery(boolean persistent)
    {
    }

    public void setLocalStoreWaitTime(int seconds)
    {
    }

    /** The user and password are not checked. */
    public Connection createConnection(String username, String password) throws JMSException
    {
        JMSException failure = null;
        for(String url : connectionURLs.split("[,\\[\\]]"))
        {
            String uri = BrokerStandIn.connectUri(url);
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
        throw withCause(new JMSException("No SonicMQ broker runs at " + connectionURLs), failure);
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
        catch(JMSException e)
        {
            connection.close();
            if(e instanceof InvalidClientIDException)
            {
                String reason = "The client id " + clientID + " is already connected to " + url;
                throw withCause(new EUserAlreadyConnected(reason), e);
            }
            throw e;
        }
    }

    private static JMSException withCause(JMSException ex, Exception cause)
    {
        ex.setLinkedException(cause);
        ex.initCause(cause);
        return ex;
    }
}

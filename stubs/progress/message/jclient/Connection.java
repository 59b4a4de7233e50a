/* Stand-in for the SonicMQ client (not the real product): a connection to the embedded broker, an
   ActiveMQConnection with Sonic's connection state, state listener and rejection listener. */
package progress.message.jclient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

/** On broker loss: state 2, the state listener told, the exception listener given code -5; no reconnect. */
public class Connection extends ActiveMQConnection
{
    public static final int CONNECTED = 0;
    public static final int FAILED = 2;
    public static final int CLOSED = 3;

    /** The shared-subscription queues of the durable subscriptions, by subscription name. */
    final Map<String, List<ActiveMQQueue>> sharedDurableQueues = new ConcurrentHashMap<>();

    private final String brokerUrl;
    private volatile int state = CONNECTED;
    private final AtomicBoolean lossReported = new AtomicBoolean();
    private volatile ConnectionStateChangeListener stateListener;

    Connection(Transport transport, IdGenerator clientIdGenerator, IdGenerator connectionIdGenerator, JMSStatsImpl stats,
        String brokerUrl) throws Exception
    {
        super(transport, clientIdGenerator, connectionIdGenerator, stats);
        this.brokerUrl = brokerUrl;
    }

    public int getConnectionState()
    {
        return isClosed() ? CLOSED : state;
    }

    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener)
    {
        this.stateListener = listener;
    }

    /** Ignored: the embedded broker rejects no message. */
    public void setRejectionListener(RejectionListener listener)
    {
    }

    public String getBrokerURL()
    {
        return brokerUrl;
    }

    /** Creates a session; its name is ignored. */
    public Session createSession(boolean transacted, int acknowledgeMode, String name) throws JMSException
    {
        checkClosedOrFailed();
        ensureConnectionInfoSent();
        return new Session(this, getNextSessionId(), transacted ? javax.jms.Session.SESSION_TRANSACTED : acknowledgeMode,
            dispatchAsync, alwaysSessionAsync);
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        return createSession(transacted, acknowledgeMode, null);
    }

    /** Sends the connection info now, so that a refused client id shows at once. */
    void open() throws JMSException
    {
        ensureConnectionInfoSent();
    }

    @Override
    public void onException(IOException error)
    {
        synchronized(lossReported)
        {
            ConnectionStateChangeListener listener = stateListener;
            if(!isClosed() && !isClosing() && state != FAILED)
            {
                state = FAILED;
                if(listener != null)
                {
                    getExecutor().execute(() -> listener.connectionStateChanged(FAILED));
                }
            }
        }
        super.onException(error);
    }

    /** Reports the loss of the broker once, with error code -5; other errors as they come. */
    @Override
    public void onAsyncException(Throwable error)
    {
        if(state == FAILED && error instanceof IOException)
        {
            if(!lossReported.compareAndSet(false, true))
            {
                return;
            }
            JMSException dropped = new JMSException("The connection to the SonicMQ broker " + brokerUrl + " was lost: "
                + error.getMessage(), String.valueOf(ErrorCodes.ERR_CONNECTION_DROPPED));
            dropped.setLinkedException((IOException) error);
            dropped.initCause(error);
            error = dropped;
        }
        super.onAsyncException(error);
    }
}

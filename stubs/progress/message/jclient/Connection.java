/* Stand-in for the SonicMQ client (not the real product): a connection to the embedded broker, an
   ActiveMQConnection with Sonic's connection state, state listener and rejection listener. */
package progress.message.jclient;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

/**
 * Connection made by {@link ConnectionFactory#createConnection(String, String)}. When its broker goes away the state
 * becomes failed (2), the {@link ConnectionStateChangeListener} is told, and the exception listener gets a
 * JMSException with error code -5 ({@link ErrorCodes#ERR_CONNECTION_DROPPED}). There is no fault-tolerant
 * reconnect: the state never is 1.
 */
public class Connection extends ActiveMQConnection
{
    /** State: connected. */
    public static final int CONNECTED = 0;
    /** State: reconnecting (not used by the stand-in). */
    public static final int RECONNECTING = 1;
    /** State: failed, the broker was lost. */
    public static final int FAILED = 2;
    /** State: closed. */
    public static final int CLOSED = 3;

    /** Names of the durable subscriptions served by shared-subscription queues (nothing to unsubscribe). */
    final Set<String> sharedDurableNames = ConcurrentHashMap.newKeySet();

    private final String brokerUrl;
    private volatile int state = CONNECTED;
    private final AtomicBoolean lossReported = new AtomicBoolean();
    private volatile ConnectionStateChangeListener stateListener;
    private volatile RejectionListener rejectionListener;

    Connection(Transport transport, IdGenerator clientIdGenerator, IdGenerator connectionIdGenerator, JMSStatsImpl stats,
        String brokerUrl) throws Exception
    {
        super(transport, clientIdGenerator, connectionIdGenerator, stats);
        this.brokerUrl = brokerUrl;
    }

    /**
     * @return 0 connected, 2 failed (broker lost), 3 closed
     */
    public int getConnectionState()
    {
        return isClosed() ? CLOSED : state;
    }

    /**
     * @param listener told when the broker is lost (state 2), may be null
     */
    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener)
    {
        this.stateListener = listener;
    }

    /**
     * @param listener kept for messages the broker rejects; the embedded broker rejects none
     */
    public void setRejectionListener(RejectionListener listener)
    {
        this.rejectionListener = listener;
    }

    /**
     * @return the Sonic broker URL this connection was made to
     */
    public String getBrokerURL()
    {
        return brokerUrl;
    }

    /**
     * Creates a session.
     *
     * @param transacted whether the session is transacted
     * @param acknowledgeMode the acknowledge mode, when not transacted
     * @param name the session's name (shown by toString)
     * @return the session
     * @throws JMSException if the connection is closed or failed, or the mode is invalid
     */
    public Session createSession(boolean transacted, int acknowledgeMode, String name) throws JMSException
    {
        checkClosedOrFailed();
        ensureConnectionInfoSent();
        if(!transacted && (acknowledgeMode <= javax.jms.Session.SESSION_TRANSACTED || acknowledgeMode > ActiveMQSession.MAX_ACK_CONSTANT))
        {
            throw new JMSException("Invalid acknowledge mode for a non-transacted session: " + acknowledgeMode);
        }
        return new Session(this, getNextSessionId(), transacted ? javax.jms.Session.SESSION_TRANSACTED : acknowledgeMode,
            dispatchAsync, alwaysSessionAsync, name);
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
            if(!isClosed() && state != FAILED)
            {
                state = FAILED;
                ConnectionStateChangeListener listener = stateListener;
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
        Throwable reported = error;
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
            reported = dropped;
        }
        super.onAsyncException(reported);
    }

    @Override
    public String toString()
    {
        return "Connection[" + brokerUrl + ", state " + getConnectionState() + ", rejection listener "
            + (rejectionListener != null) + "]";
    }
}

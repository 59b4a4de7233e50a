/*
 * Keeps a JMS connection to a SonicMQ broker for one environment. It serves publishing, blocking
 * and asynchronous request/reply, file-transfer requests over recoverable file channels, and raw
 * or managed JMS sessions handed to callers. connectInternal builds the main connection and, when
 * client persistence is enabled, a second connection with a local store, a publish thread pool and
 * an in-memory queue of messages whose publish failed. Producer sessions come from three expiring
 * pools, and consumer pools are kept per data group and name; a scheduled task closes stale
 * entries. When a connection drops, a background thread rebuilds it in a loop, clears pools and
 * reattaches subscribers and managed sessions, or replays queued messages for the persistent
 * connection; isReconnecting gates most calls meanwhile and disconnectRequested ends every loop.
 */
package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.impl.CompletableFutureAck;
import com.ixravio.careaware.ibus.connection.impl.CompletableFutureReply;
import com.ixravio.careaware.ibus.connection.impl.ConnectionIdentifier;
import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.impl.SessionPool;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.sonic.internal.DurableSubscriptionCleanup;
import com.ixravio.careaware.ibus.connection.sonic.internal.SoftQueue;
import com.ixravio.careaware.ibus.connection.sonic.internal.SonicSSLTrustManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.concurrent.MutableReferenceMap;
import com.ixravio.careaware.ibus.core.concurrent.ScalingThreadPoolExecutor;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.io.FileUtils;

import progress.message.client.EUserAlreadyConnected;
import progress.message.jclient.Channel;
import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jclient.Connection;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.ErrorCodes;
import progress.message.jclient.MultiTopic;
import progress.message.jclient.channel.RecoverableFileChannel;

/**
 * SonicMQ iBus connection.
 * 
 */
@SharedInstance("environment")
public class SonicIBusConnection extends AbstractIBusConnection
{
    /** Property key that the SonicMQ iBus will use to communicate the message id */
    static final String EDC_MSG_ID = "EDC_MSG_ID";

    private static final I18N I18N = I18NFactory.createI18N(SonicIBusConnection.class);
    /**
     * Static, so it is shared by every instance in the process. Each request/reply takes the next
     * value and stamps it as EDC_MSG_ID, so a reply on a reused temporary queue can be matched to
     * its own request. Matching only tests equality, so wrapping past Integer.MAX_VALUE to
     * negative values still works.
     */
    private static final AtomicInteger MSG_ID = new AtomicInteger();

    /**
     * Read once at construction. The three producer pools and the async persistent publish
     * executor all share this size and the expiry below.
     */
    private final int poolMaxSize = getConfig().request().getPoolSize();

    private final long poolExpire = getConfig().request().getPoolExpireTime(TimeUnit.SECONDS);

    /**
     * Producer pool for client-persistent publishing. Its sessions are created on
     * persistConnection, so it is only usable after createPersistentConnection has run.
     * reconnectPersistentConnection clears it whenever that connection is rebuilt.
     */
    private final SessionPool<SonicProducerSession> persistentSessions = new SessionPool<SonicProducerSession>(
        poolMaxSize, poolExpire, TimeUnit.SECONDS)
    {
        @Override
        protected SonicProducerSession createSession() throws IBusConnectionException
        {
            try
            {
                // Non-transacted and auto-acknowledged. The JMSException is wrapped because the
                // pool's factory method only declares IBusConnectionException.
                Session session = persistConnection.createSession(false, Session.AUTO_ACKNOWLEDGE, "PublishSession");
                return new SonicProducerSession(session);
            }
            catch(JMSException e)
            {
                throw new IBusConnectionException(e);
            }
        }
    };

    /**
     * Pool for plain publishing and blocking request/reply, backed by the main connection.
     * reconnectConnection clears it, because sessions from a dropped connection cannot be reused.
     */
    final SessionPool<SonicProducerSession> sessions = new SessionPool<SonicProducerSession>(
        poolMaxSize, poolExpire, TimeUnit.SECONDS)
    {
        @Override
        protected SonicProducerSession createSession() throws IBusConnectionException
        {
            try
            {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE, "RequestSession");
                return new SonicProducerSession(session);
            }
            catch(JMSException e)
            {
                throw new IBusConnectionException(e);
            }
        }
    };

    /**
     * Pool for asynchronous request/reply. A session checked out here stays out until its future
     * finishes, through thenFinally in invokeAsyncInternal. Keeping these sessions apart means
     * long-running async calls do not draw down the pool used by blocking calls.
     */
    private final SessionPool<SonicProducerSession> asyncSessions = new SessionPool<SonicProducerSession>(
        poolMaxSize, poolExpire, TimeUnit.SECONDS)
    {
        @Override
        protected SonicProducerSession createSession() throws IBusConnectionException
        {
            try
            {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE, "AsyncRequestSession");
                return new SonicProducerSession(session);
            }
            catch(JMSException e)
            {
                throw new IBusConnectionException(e);
            }
        }
    };

    /**
     * Consumer session pools keyed by data group and name; initialValue builds the pool for a key
     * on first lookup. Its IBusConnectionException is rethrown unchecked because initialValue
     * cannot declare checked exceptions. eligibleForRemoval switches entries between weak and
     * strong references, so idle pools can be reclaimed and then purged by SessionCleanup.
     */
    private final MutableReferenceMap<PoolKey, SonicConsumerSessionPool> namedPools = new MutableReferenceMap<PoolKey, SonicConsumerSessionPool>()
    {
        @Override
        protected SonicConsumerSessionPool initialValue(PoolKey key)
        {
            try
            {
                return new SonicConsumerSessionPool(SonicIBusConnection.this, key.group, key.name);
            }
            catch(IBusConnectionException e)
            {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Keyed by the UUID string that createManagedJMSSession returns. The synchronized wrapper
     * makes single puts and removes atomic. Iteration must hold the map's own lock, which
     * reconnectConnection does.
     */
    private final Map<String, ManagedSession> managedSessions = Collections.synchronizedMap(new HashMap<String, ManagedSession>());

    /**
     * Used only without client persistence, and only when a message carries no IBUS_DELIVERY_MODE
     * property; it defaults to NON_PERSISTENT.
     */
    private final int defaultPubDeliveryMode = getConfig().advanced().get(SonicConfig.DEFAULT_PUB_DELIVERY_MODE, DeliveryMode.NON_PERSISTENT);
    /**
     * Picks the reply-matching strategy in request/reply: true uses a consumer filtered by message
     * id, false uses a plain consumer that discards replies with the wrong EDC_MSG_ID.
     */
    boolean useRRMessageSelector = getConfig().advanced().get(SonicConfig.USE_RR_MESSAGE_SELECTOR, false);

    /**
     * Filled from the endpoint URL in createConnection and read by getConnectionFactory and the
     * durable subscription cleanup. It stays empty until the first connect.
     */
    private String busDirLoc = "";
    /**
     * Volatile because the reconnect thread closes it, sets it to null and replaces it while other
     * threads read it.
     */
    private volatile Connection connection;
    private volatile Connection persistConnection;
    private boolean useClientPersist;
    /**
     * Set true only by getNonPersistClientId when a configured client id is non-empty. Set false
     * when applying ids to the factory fails.
     */
    boolean clientIdSet;
    private File persistLoc;

    private ThreadPoolExecutor persistentPubExecutor;
    private SoftQueue<IBusMessage> persistentQueue;

    /**
     * compareAndSet on this flag lets only one main-connection reconnect thread run at a time.
     * While it is true, invoke, invokeAsync and session creation refuse to run, and publish
     * refuses too unless client persistence is enabled.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean();
    private final AtomicBoolean isPersistReconnecting = new AtomicBoolean();
    /**
     * Set by disconnectInternal and cleared by connectInternal. Both reconnect loops stop when it
     * is set, and it decides whether a CLOSED state maps to DISCONNECTED or DROPPED.
     */
    private final AtomicBoolean disconnectRequested = new AtomicBoolean();
    /**
     * Monitor that getManagedJMSSession waits on during a reconnect. The reconnect thread calls
     * notifyAll on it when it ends, on success or failure.
     */
    private final Object reconnectWait = new Object();

    private final SessionCleanup sessionCleanup = new SessionCleanup();
    private final DurableSubscriptionCleanup durableSubCleanup = new DurableSubscriptionCleanup();

    /**
     * Instantiate a new SonicIBusConnection
     * 
     * @param config - the {@link ConnectionConfig}
     * @param loader - the {@link ObjectLoader}
     */
    SonicIBusConnection(ConnectionConfig config, ObjectLoader loader)
    {
        super(config, loader);
    }

    @Override
    public ConnectionState getState()
    {
        // The volatile field is copied once, so the null check and the state call use the same
        // reference even if a reconnect sets the field to null in between. While it is null,
        // before the first connect or during a reconnect, the base class state is returned;
        // setState keeps that state current.
        Connection connection = this.connection;
        if(connection != null)
        {
            return mapForeignConnectionState(connection.getConnectionState());
        }
        else
        {
            return super.getState();
        }
    }

    /**
     * Order matters here. persistLoc must be set before any factory is built, because
     * getConnectionFactory uses it as the local store directory. The main connection is built
     * before the persistent one, cleanup tasks start only after both, and CONNECTED is set last.
     */
    @Override
    protected void connectInternal() throws IBusConnectionException
    {
        I18N.log("log.connectInit", "Attempting to establish a connection to SonicMQ for environment {0}", env);

        // Cleared first so reconnect loops run again and the state listener treats a later CLOSED
        // as unexpected rather than requested.
        this.disconnectRequested.set(false);
        this.useClientPersist = getConfig().clientPersistence().isEnabled();
        // Computed even with persistence disabled, because getConnectionFactory always passes its
        // path to setLocalStoreDirectory.
        this.persistLoc = new File(getConfig().clientPersistence().getFilePath(), EnvironmentDetails.fileEscape(env));

        if(useClientPersist)
        {
            try
            {
                FileUtils.forceMkdir(persistLoc);
                // Holds messages whose publish failed until reconnectPersistentConnection replays
                // them after the persistent connection comes back.
                this.persistentQueue = new SoftQueue<IBusMessage>(500);
            }
            catch(Exception e)
            {
                throw new IBusConnectionException(I18N.translate("error.noCP", "Failed to create client persistence location"), e);
            }
        }
        else
        {
            this.persistentQueue = null;
        }

        // Called outside the try below, so its own connection error is not rewrapped as a
        // persistent-connection error.
        createConnection();
        try
        {
            if(useClientPersist)
            {
                createPersistentConnection();

                // Setup async persistent thread pool
                int capacity = getConfig().advanced().get(SonicConfig.ASYNC_PUB_QUEUE_CAPACITY, 1000);
                // Bounded work queue with the capacity from config (default 1000), with threads
                // scaled up to the same pool size and expiry as the session pools.
                this.persistentPubExecutor = new ScalingThreadPoolExecutor(poolMaxSize, poolExpire, TimeUnit.SECONDS, capacity,
                    "SonicIBusConnection Async Persistent Publish Thread - " + env);
                // When the queue is full, publishAsync runs the publish on the caller's thread,
                // which slows the caller down instead of rejecting the message.
                persistentPubExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
            }
        }
        catch(Exception e)
        {
            throw new IBusConnectionException(I18N.translate("error.connectPersist",
                "Error establishing a persistent SonicMQ connection to environment: {0}", env), e);
        }

        // Uses the busDirLoc that createConnection has just filled in.
        durableSubCleanup.start(env, busDirLoc);
        sessionCleanup.start();

        setState(ConnectionState.CONNECTED);
    }

    @Override
    protected void disconnectInternal()
    {
        I18N.log("log.disconnect", "Disconnecting from SonicMQ environment: {0}", env);
        // Set before anything is closed, so running reconnect loops exit and the CLOSED state
        // event maps to DISCONNECTED.
        this.disconnectRequested.set(true);

        this.durableSubCleanup.stop(true);
        this.sessionCleanup.stop();
        if(persistentPubExecutor != null)
        {
            // shutdown only stops new tasks. The shutdownExecutor call after the connections close
            // waits up to one second for queued tasks.
            this.persistentPubExecutor.shutdown();
        }
        // Pools are emptied before the connections close, so no pooled session from the closing
        // connections is handed out afterwards.
        this.sessions.clear();
        this.asyncSessions.clear();
        this.persistentSessions.clear();
        this.namedPools.clear();
        this.managedSessions.clear();
        // Messages cached for replay are dropped on disconnect; they are not carried over to the
        // next connect.
        if(persistentQueue != null)
        {
            persistentQueue.clear();
        }

        SonicUtils.close(connection, persistConnection);
        IBusUtils.shutdownExecutor(persistentPubExecutor, 1, TimeUnit.SECONDS);

        I18N.log("log.disconnected", "Disconnected from SonicMQ environment: {0}", env);
    }

    @Override
    protected void publishInternal(IBusMessage message) throws IBusConnectionException
    {
        // Only the main connection's reconnect is checked. With client persistence, publishing
        // goes through persistentSessions on persistConnection, which a main reconnect does not
        // touch.
        if(isReconnecting() && !useClientPersist)
        {
            throw new IBusConnectionException(I18N.translate("error.reconnecting",
                "iBus is currently trying to establish a new connection."));
        }

        try
        {
            publishNoRetry(message);
        }
        catch(Exception e)
        {
            // persistentQueue is non-null exactly when client persistence was enabled at connect.
            // Without it, the failure is checked for a reconnect trigger and rethrown. With it,
            // the message is cached, the error is logged and the call returns normally.
            if(persistentQueue == null)
            {
                checkForReconnect(e);
                throw new IBusConnectionException(I18N.translate("error.publish", "Failed to publish message: {0}", message), e);
            }
            else
            {
                I18N.error("error.publishAndCache", "Failed to publish message: {0}. Adding to cached message queue.", e, message);
                // The persistent reconnect thread later polls this queue and republishes.
                persistentQueue.offer(message);
            }
        }
    }

    /**
     * Makes one send attempt with no caching or reconnect check. publishInternal relies on it, and
     * so does the replay loop in reconnectPersistentConnection, which re-queues on failure itself.
     */
    private void publishNoRetry(IBusMessage message) throws JMSException, IBusConnectionException
    {
        // Clears any pending interrupt status of the calling thread before the blocking checkout
        // and send.
        Thread.interrupted();

        SonicProducerSession producerSession = null;
        MessageProducer producer = null;
        List<String> channels = message.getChannels();
        try
        {
            // Waits up to 5 seconds for a pooled session. The same useClientPersist choice is
            // repeated in the finally block, so the session goes back to the pool it came from.
            producerSession = (useClientPersist ? persistentSessions : sessions).checkout(5, TimeUnit.SECONDS);

            Topic topic;
            // A single channel uses a plain topic. Several channels are gathered into one
            // MultiTopic, so one send reaches all of them; channels a and b, for example, give a
            // MultiTopic holding topics a and b.
            if(channels.size() == 1)
            {
                topic = producerSession.session.createTopic(channels.iterator().next());
            }
            else
            {
                // Use MultiTopic if we have multiple endpoints
                topic = ((progress.message.jclient.Session) producerSession.session).createMultiTopic();
                for(String channel : channels)
                {
                    ((MultiTopic) topic).add(producerSession.session.createTopic(channel));
                }
            }

            producer = producerSession.session.createProducer(topic);
            // The IBUS_TTL property gives the time to live, and 0 (the default) means the message
            // never expires under JMS.
            producer.setTimeToLive(message.getProperty("IBUS_TTL", 0L));
            producer.setPriority(message.getPriority());

            // With client persistence, the delivery mode is left as set on the factory, where
            // getConnectionFactory turns on persistent delivery.
            if(!useClientPersist)
            {
                producer.setDeliveryMode(message.getProperty("IBUS_DELIVERY_MODE", defaultPubDeliveryMode));
            }

            Message jmsMessage = SonicUtils.createJMSMessage(producerSession.session, message);
            producer.send(jmsMessage);
        }
        finally
        {
            // A producer is created per send and closed here whether or not the send succeeded.
            SonicUtils.closeNoLog(producer);
            (useClientPersist ? persistentSessions : sessions).checkin(producerSession);
        }
    }

    /**
     * With client persistence, the publish and the completion of the ack run on
     * persistentPubExecutor. Without it, both happen inline on the calling thread, and a failure
     * propagates as the thrown exception.
     */
    @Override
    protected void publishAsyncInternal(CompletableFutureAck futureAck) throws Exception
    {
        if(useClientPersist)
        {
            persistentPubExecutor.execute(() ->
            {
                try
                {
                    publishInternal(futureAck.getMessage());
                    futureAck.complete();
                }
                catch(Error e)
                {
                    handleAsyncPersistentPubError(futureAck, e);
                    throw e;
                }
                catch(Throwable t)
                {
                    handleAsyncPersistentPubError(futureAck, t);
                }
            });
        }
        else
        {
            publishInternal(futureAck.getMessage());
            futureAck.complete();
        }
    }

    /**
     * completeExceptionally sits in finally, so the caller's future always completes even if
     * logging or offering to the queue throws.
     */
    private void handleAsyncPersistentPubError(CompletableFutureAck futureAck, Throwable t)
    {
        try
        {
            I18N.error("error.publishAndCache", "Failed to publish message: {0}. Adding to cached message queue.", t, futureAck.getMessage());
            persistentQueue.offer(futureAck.getMessage());
        }
        finally
        {
            futureAck.completeExceptionally(t);
        }
    }

    @Override
    protected SonicConsumerSessionPool getDeliveryPool(String dataGroup, String dataName) throws IBusConnectionException
    {
        // A fresh key is built per call. The map returns the existing pool for that group and
        // name, or creates one on first use.
        return namedPools.get(new PoolKey(dataGroup, dataName));
    }

    /**
     * Runs a blocking request/reply. The request gets a new EDC_MSG_ID and its temporary queue as
     * reply-to; a consumer is set up before sending so it is listening when the reply arrives, and
     * the reply becomes an IBusReply. File-transfer requests go through the async path and block
     * on awaitReply instead.
     */
    @Override
    protected IBusReply invokeInternal(IBusRequest request) throws IBusConnectionException, IBusTimeoutException, InterruptedException
    {
        // Clears a pending interrupt before the blocking checkout and receive.
        Thread.interrupted();
        if(isReconnecting())
        {
            throw new IBusConnectionException(I18N.translate("error.reconnecting",
                "iBus is currently trying to establish a new connection."));
        }

        if(request.isFileTransfer())
        {
            return invokeAsync(request, null, null).awaitReply();
        }

        // Checked out before the try, so a checkout failure propagates directly without the
        // reconnect check.
        SonicProducerSession producerSession = sessions.checkout(5, TimeUnit.SECONDS);
        MessageProducer producer = null;
        try
        {
            producer = producerSession.session.createProducer(producerSession.session.createTopic(request.getChannel()));
            producer.setTimeToLive(request.getProperty("IBUS_TTL", 0L));
            producer.setPriority(request.getPriority());

            Message jmsMessage = SonicUtils.createJMSMessage(producerSession.session, request);
            int msgId = MSG_ID.incrementAndGet();

            // Set the EDC_MSG_ID on the outgoing request
            jmsMessage.setIntProperty(EDC_MSG_ID, msgId);
            // Replies go to the session's temporary queue
            jmsMessage.setJMSReplyTo(producerSession.getTempQueue());

            Message replyMessage = null;
            // The temporary queue belongs to a pooled session, so late replies to earlier
            // timed-out requests may still be waiting on it. This branch reads everything and
            // discards mismatches, shortening the wait by the elapsed time. Example: a 5000 ms
            // timeout with a stale reply at 1200 ms gives waitTime 3800 and another receive. When
            // waitTime reaches 0 or less, the loop ends with no reply, which is reported as a
            // timeout.
            if(!useRRMessageSelector)
            {
                // Create the consumer prior to sending
                MessageConsumer consumer = producerSession.createConsumer(false, msgId);

                // Send the request
                producer.send(jmsMessage);

                // Wait for a reply, loop if the EDC_MSG_ID doesn't match
                long waitTime = request.getTimeout();
                // nanoTime measures elapsed time without being affected by wall-clock changes.
                long start = System.nanoTime();
                while(waitTime > 0)
                {
                    replyMessage = consumer.receive(waitTime);
                    // A null from receive means the remaining wait ran out; breaking keeps null so
                    // the timeout check below fires.
                    if(replyMessage == null || replyMessage.getIntProperty(EDC_MSG_ID) == msgId)
                    {
                        break;
                    }
                    // Calculate the remaining time to wait
                    waitTime = request.getTimeout() - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                    I18N.trace("Received reply {0} that did not match expected EDC_MSG_ID {1}. Discarding reply and waiting {2} more millis for current reply.",
                        replyMessage.getIntProperty(EDC_MSG_ID), msgId, waitTime);
                    // Reset so that, if the loop exits because waitTime dropped to 0 or below, the
                    // discarded reply is not treated as the answer.
                    replyMessage = null;
                }
            }
            else
            {
                // Else use a consumer with a proper message selector
                MessageConsumer consumer = null;
                // The consumer is created with a selector for this msgId and closed after each
                // request, so stale replies are never delivered to it.
                try
                {
                    consumer = producerSession.createConsumer(true, msgId);

                    // Send the request
                    producer.send(jmsMessage);

                    // Wait for the reply
                    replyMessage = consumer.receive(request.getTimeout());
                }
                finally
                {
                    SonicUtils.closeNoLog(consumer);
                }
            }

            // Both branches leave replyMessage null when no matching reply arrived within the
            // request timeout.
            if(replyMessage == null)
            {
                throw new IBusTimeoutException(I18N.translate("error.timeout",
                    "Timeout occurred waiting for reply from transaction {0}:{1}", request.getChannel(), request.getTransactionName()));
            }

            IBusReply.Builder builder = IBusReplyFactory.newFactory().newBuilder(request, null);
            SonicUtils.updateBuilder(builder, replyMessage);
            return builder.build();
        }
        catch(IBusTimeoutException e)
        {
            // Rethrown unchanged so the general catch below neither wraps it nor runs the
            // reconnect check.
            throw e;
        }
        catch(Exception e)
        {
            // checkForReconnect walks the cause chain and may start a background reconnect before
            // the error is rethrown.
            checkForReconnect(e);
            throw new IBusConnectionException(I18N.translate("error.performRR", "Error performing request/reply for transaction {0}:{1}",
                request.getChannel(), request.getTransactionName()), e);
        }
        finally
        {
            SonicUtils.closeNoLog(producer);
            // The session always goes back to the pool, including after a timeout; stale replies
            // left on its temporary queue are handled by the matching described above.
            sessions.checkin(producerSession);
        }
    }

    @Override
    protected <P> void invokeAsyncInternal(CompletableFutureReply<P> future) throws Exception
    {
        Thread.interrupted();
        if(isReconnecting())
        {
            throw new IBusConnectionException(I18N.translate("error.reconnecting",
                "iBus is currently trying to establish a new connection."));
        }

        if(future.getRequest().isFileTransfer())
        {
            performFileTransfer(future);
            return;
        }

        // The session stays checked out for the life of the future. The thenFinally hook
        // registered right after checkout returns it to asyncSessions however the future
        // completes.
        SonicProducerSession producerSession = asyncSessions.checkout(5, TimeUnit.SECONDS);
        future.thenFinally(() -> asyncSessions.checkin(producerSession));
        MessageProducer producer = null;
        try
        {
            IBusRequest request = future.getRequest();
            producer = producerSession.session.createProducer(producerSession.session.createTopic(request.getChannel()));
            producer.setTimeToLive(request.getProperty("IBUS_TTL", 0L));
            producer.setPriority(request.getPriority());

            Message jmsMessage = SonicUtils.createJMSMessage(producerSession.session, request);
            // Comes from the same process-wide counter as blocking requests, so blocking and async
            // ids never collide within the process.
            int msgId = MSG_ID.incrementAndGet();

            // Set the EDC_MSG_ID on the outgoing request
            jmsMessage.setIntProperty(EDC_MSG_ID, msgId);
            // Replies go to the session's temporary queue
            jmsMessage.setJMSReplyTo(producerSession.getTempQueue());

            // Create consumer prior to sending request
            producerSession.createAsyncConsumer(useRRMessageSelector, msgId, future);
            producer.send(jmsMessage);
        }
        catch(JMSException e)
        {
            checkForReconnect(e);
            throw e;
        }
        finally
        {
            // Only the producer is closed here; the session and its consumer live on until the
            // future completes.
            SonicUtils.closeNoLog(producer);
        }
    }

    /**
     * Runs a file-transfer request on a dedicated CLIENT_ACKNOWLEDGE session outside the pools.
     * One-element arrays let the lambdas see objects that are assigned later. After the future
     * completes, the temporary queue is deleted, then the channel, consumer, producer and session
     * are closed. Completion comes from the timeout, the first reply, or the RfcListener.
     */
    private <P> void performFileTransfer(CompletableFutureReply<P> future) throws Exception
    {
        IBusRequest request = future.getRequest();
        Session session = createJMSSession(Session.CLIENT_ACKNOWLEDGE);
        TemporaryQueue[] tempQ = new TemporaryQueue[1];
        MessageProducer[] producer = new MessageProducer[1];
        MessageConsumer[] consumer = new MessageConsumer[1];
        RecoverableFileChannel[] rfc = new RecoverableFileChannel[1];

        // After future completes, cleanup
        future.thenFinally(() ->
        {
            // Delete the temporary queue
            SonicUtils.deleteTempQueue(tempQ[0]);
            // Then close everything else
            SonicUtils.closeNoLog(rfc[0], consumer[0], producer[0], session);
        });

        // Schedule a timeout on the initial reply from the server
        long initialTimeout = request.getProperty("IBUS_INITIAL_RESPONSE_TIMEOUT", 30000L);
        // Only the first reply is timed, using IBUS_INITIAL_RESPONSE_TIMEOUT with a default of
        // 30000 ms. Once a reply arrives this task is cancelled, and the download itself has no
        // timeout here.
        ScheduledFuture<?> timeoutFuture = requestTimeoutExecutor.schedule(
            () -> future.completeExceptionally(
                new IBusTimeoutException(I18N.translate("error.timeout",
                    "Timeout occurred waiting for reply from transaction {0}:{1}", request.getChannel(), request.getTransactionName()))),
            initialTimeout, TimeUnit.MILLISECONDS);

        try
        {
            // Create temp queue
            tempQ[0] = session.createTemporaryQueue();

            // Create consumer and listener for a response to the request
            consumer[0] = session.createConsumer(tempQ[0]);
            // Runs on the session's delivery thread when the server's first reply reaches the
            // temporary queue.
            consumer[0].setMessageListener((message) ->
            {
                try
                {
                    I18N.trace("Got file reply. Starting file transfer.");
                    // Cancel the initial timeout and ack the message
                    timeoutFuture.cancel(false);
                    // The session uses CLIENT_ACKNOWLEDGE, so the reply must be acknowledged
                    // explicitly.
                    message.acknowledge();

                    // Build an IBusReply from the message, and get the RFC
                    IBusReply.Builder builder = IBusReplyFactory.newFactory().newBuilder(request, null);
                    SonicUtils.updateBuilder(builder, message);
                    IBusReply reply = builder.build();
                    // The reply message carries the recoverable file channel used for the
                    // download.
                    rfc[0] = (RecoverableFileChannel) ((progress.message.jclient.Message) message).getChannel();

                    // If we have a failure reply, complete the future
                    if(reply.isFailure())
                    {
                        future.complete(reply);
                        return;
                    }

                    // Set a listener on the RFC and save the file
                    File saveFile = request.getIncomingFile();
                    // The listener is set before completeConnect and save, so status changes
                    // during the download reach it. The future is completed by the listener on
                    // DONE, not by this code.
                    rfc[0].setChannelListener(new RfcListener<P>(future, reply));
                    rfc[0].completeConnect();
                    rfc[0].save(saveFile);
                    I18N.trace("Finished downloading file {0}", saveFile.getAbsolutePath());
                }
                catch(Error e)
                {
                    // On any failure the channel is cancelled and the future is failed, which also
                    // runs the cleanup hook. Errors are then rethrown.
                    SonicUtils.cancelRfc(rfc[0]);
                    future.completeExceptionally(e);
                    throw e;
                }
                catch(Throwable t)
                {
                    SonicUtils.cancelRfc(rfc[0]);
                    future.completeExceptionally(t);
                }
            });

            // Create and send the request
            Message jmsMessage = SonicUtils.createJMSMessage(session, request);
            jmsMessage.setJMSReplyTo(tempQ[0]);
            producer[0] = session.createProducer(session.createTopic(request.getChannel()));
            // This path takes the time to live from getTimeToLive, while the other send paths read
            // the IBUS_TTL property.
            producer[0].setTimeToLive(request.getTimeToLive());
            producer[0].setPriority(request.getPriority());
            producer[0].send(jmsMessage);
        }
        finally
        {
            // The producer is closed straight after the send; every other resource is closed by
            // the thenFinally hook.
            SonicUtils.closeNoLog(producer[0]);
        }
    }

    @Override
    public String getConnectionUrl()
    {
        // This is the endpoint URL stored by createConnection; it stays empty before the first
        // connect.
        return busDirLoc;
    }

    /**
     * Returns an unpooled session on the main connection that the caller owns and must close. A
     * sessionMode of 0 asks for a transacted session. Such a session is not replaced after a
     * reconnect; managed sessions are.
     */
    public Session createJMSSession(int sessionMode) throws JMSException
    {
        Thread.interrupted();
        if(isReconnecting())
        {
            throw new JMSException(I18N.translate("error.reconnecting",
                "iBus is currently trying to establish a new connection."));
        }

        I18N.trace("Creating Session. SessionMode={0}", sessionMode);
        try
        {
            // The current connection is read at call time, so a session made before a reconnect
            // still belongs to the old connection.
            return connection.createSession(sessionMode == 0, sessionMode, "UnmanagedSession");
        }
        catch(JMSException e)
        {
            checkForReconnect(e);
            throw e;
        }
    }

    /**
     * Creates a session that is tracked by a random UUID and recreated after every reconnect, with
     * the listener told of the replacement. Callers should fetch the session by id through
     * getManagedJMSSession instead of holding on to the Session object.
     */
    public String createManagedJMSSession(int sessionMode, ManagedSessionStatusListener listener) throws JMSException
    {
        Thread.interrupted();
        if(isReconnecting())
        {
            throw new JMSException(I18N.translate("error.reconnecting",
                "iBus is currently trying to establish a new connection."));
        }

        I18N.trace("Creating ManagedSession. SessionMode={0}", sessionMode);
        String id = UUID.randomUUID().toString();

        try
        {
            // The session name is derived from the id, and the reconnect thread rebuilds the same
            // name for the replacement.
            Session session = connection.createSession(sessionMode == 0, sessionMode,
                "ManagedSession-" + SonicUtils.fixupClientId(id));
            ManagedSession managedSession = new ManagedSession(sessionMode, listener);
            managedSession.session = session;
            managedSessions.put(id, managedSession);

            return id;
        }
        catch(JMSException e)
        {
            checkForReconnect(e);
            throw e;
        }
    }

    public Session getManagedJMSSession(String id) throws JMSException
    {
        // A negative timeout means a call made during a reconnect fails at once instead of
        // waiting.
        return getManagedJMSSession(id, -1, TimeUnit.MILLISECONDS);
    }

    /**
     * Fails at once for an unknown id. During a reconnect it either fails immediately (negative
     * timeout) or waits on reconnectWait for up to the given time, then returns the current
     * session. A timeout of 0 makes Object.wait wait until notified with no limit. Example: with a
     * 2 second timeout and a reconnect ending after 500 ms, notifyAll wakes the caller and it gets
     * the new session.
     */
    public Session getManagedJMSSession(String id, long timeout, TimeUnit unit) throws JMSException
    {
        if(!managedSessions.containsKey(id))
        {
            throw new JMSException(I18N.translate("error.noManagedSession", "No managed session for this id exists."));
        }

        if(isReconnecting())
        {
            if(timeout < 0)
            {
                throw new JMSException(I18N.translate("error.reconnecting",
                    "iBus is currently trying to establish a new connection."));
            }
            else
            {
                // If we're reconnecting, and a timeout was given, wait that long for reconnect
                synchronized(reconnectWait)
                {
                    try
                    {
                        // Checked again under the lock. The reconnect thread sends notifyAll while
                        // holding the same lock, so a reconnect that finishes between the first
                        // check and the wait cannot leave this thread waiting for a notification
                        // that already passed.
                        if(isReconnecting())
                        {
                            reconnectWait.wait(unit.toMillis(timeout));
                        }
                    }
                    catch(InterruptedException e)
                    {
                        I18N.trace("Exception caught while waiting for reconnect.", e);
                        // Restores the interrupt status that catching InterruptedException
                        // cleared.
                        Thread.currentThread().interrupt();
                    }
                }

                // Still reconnecting after the wait means the timeout ran out or the wakeup was
                // spurious, so the call fails.
                if(isReconnecting())
                {
                    throw new JMSException(I18N.translate("error.managedSessionTimeout", "Managed session reconnect timeout expired."));
                }
            }
        }

        ManagedSession managedSession = managedSessions.get(id);
        // The entry may have been removed by closeManagedJMSSession during the wait, so it is
        // looked up again rather than reused from the earlier check.
        if(managedSession != null && managedSession.session != null)
        {
            return managedSession.session;
        }

        // If it is null after trying to reconnect, something went wrong
        throw new JMSException(I18N.translate("error.noManagedSession", "No managed session for this id exists."));
    }

    public void closeManagedJMSSession(String id)
    {
        // Removed first so a later reconnect no longer recreates this session; an unknown id does
        // nothing.
        ManagedSession managedSession = managedSessions.remove(id);
        if(managedSession != null)
        {
            SonicUtils.closeNoLog(managedSession.session);
        }
    }

    public void addDurableSubToCleanup(String topicName)
    {
        // Adds the topic name to the durable subscription cleanup that connectInternal starts.
        this.durableSubCleanup.add(topicName);
    }

    public void removeDurableSubFromCleanup(String topicName)
    {
        this.durableSubCleanup.remove(topicName);
    }

    @Override
    protected ConnectionIdentifier generateConnectionIdentifier()
    {
        // Every full id produced for this connection passes through fixupConId.
        return new ConnectionIdentifier(env)
        {
            @Override
            protected String formatFullId()
            {
                return SonicUtils.fixupConId(super.formatFullId());
            }
        };
    }

    boolean isClientIDSet()
    {
        return clientIdSet;
    }

    /**
     * Consumer pools call this to get their receive sessions. Flow control is disabled, and split
     * multi-topic delivery is turned on unless SPLIT_MULTITOPIC_DELIVERY is set to false. Creation
     * failures are wrapped with the pool name.
     */
    progress.message.jclient.Session createReceiveSession(String name) throws IBusConnectionException
    {
        try
        {
            String fullName = "ReceiveSession-" + SonicUtils.fixupClientId(name);
            progress.message.jclient.Session session = (progress.message.jclient.Session) connection.createSession(false,
                Session.AUTO_ACKNOWLEDGE, fullName);

            // Disable flow control
            session.setFlowControlDisabled(true);
            // Configure multi-topic behavior - defaults to true
            if(getConfig().advanced().get(SonicConfig.SPLIT_MULTITOPIC_DELIVERY, true))
            {
                session.setSplitMultiTopicDelivery(true);
            }

            return session;
        }
        catch(JMSException e)
        {
            throw new IBusConnectionException(I18N.translate("error.createSession", "Error creating receive session for: {0}", name), e);
        }
    }

    void eligibleForRemoval(SonicConsumerSessionPool pool, boolean eligibleForRemoval)
    {
        // A weak reference lets an unused pool be garbage-collected, and SessionCleanup then
        // purges the empty entry. A strong reference keeps it alive.
        if(eligibleForRemoval)
        {
            namedPools.useWeakReference(pool);
        }
        else
        {
            namedPools.useStrongReference(pool);
        }
    }

    /**
     * Searches the whole cause chain recursively. A reconnect starts only when some link is an
     * EUserAlreadyConnected. Example: an IBusConnectionException wrapping a JMSException that
     * wraps EUserAlreadyConnected triggers a reconnect on the third level. The recursion stops at
     * the first null cause.
     */
    void checkForReconnect(Throwable t)
    {
        if(t == null)
        {
            return;
        }

        if(t instanceof EUserAlreadyConnected)
        {
            reconnectConnection();
        }
        else if(t.getCause() != null)
        {
            checkForReconnect(t.getCause());
        }
    }

    boolean isReconnecting()
    {
        return isReconnecting.get();
    }

    private void createConnection() throws IBusConnectionException
    {
        // busDirLoc is set before the factory is built, because getConnectionFactory uses it to
        // decide whether it can look the factory up.
        this.busDirLoc = ConnectionConfig.get(env).endpoint().getUrl();

        ConnectionFactory cf = getConnectionFactory(false);

        // Setup trust manager and add trusted broker names
        System.setProperty("sonic.mq.ssl.trustManager", SonicSSLTrustManager.class.getName());
        SonicSSLTrustManager.addTrustedBrokerNames(cf.getUrlsOrUrl());

        try
        {
            I18N.log("log.brokerLoc", "Attempting connection using broker connection URLs: {0}", cf.getUrlsOrUrl());
            // Assigned before the listeners are attached; a reconnect later replaces this field
            // with a new connection.
            this.connection = (Connection) cf.createConnection(SonicUtils.getUsername(env), SonicUtils.getPassword(env));
            connection.setExceptionListener((JMSException ex) ->
            {
                // The linked exception is preferred for logging because it usually carries the
                // underlying cause.
                Exception error = ex.getLinkedException() != null ? ex.getLinkedException() : ex;
                String errorMsg = ex.getMessage() + " : " + ex.getErrorCode();
                I18N.error("error.jmsException", "Error occurred on the bus connection for environment {0}. Error: {1}", error, env, errorMsg);

                // Only a dropped-connection error starts a reconnect; other connection errors are
                // just logged.
                if(ErrorCodes.testException(ex, ErrorCodes.ERR_CONNECTION_DROPPED))
                {
                    reconnectConnection();
                }
            });

            // Each native state change is mapped into this connection's own state through setState
            // before it is logged, so getState and listeners follow the broker client's view.
            connection.setConnectionStateChangeListener((state) ->
            {
                I18N.trace("Got connection state change event {0} for environment {1}", state, env);
                setState(mapForeignConnectionState(state));

                if(state == Connection.CONNECTED)
                {
                    I18N.log("log.stateConnected", "Connection established for environment {0} to SonicMQ Broker at: {1}", env,
                        connection.getBrokerURL());
                }
                else if(state == Connection.FAILED)
                {
                    I18N.error("error.stateFailure",
                        "Sonic fault-tolerant reconnection failed for environment {0}. iBus reconnection is in progress...", env);
                }
                else if(state == 1)
                {
                    I18N.error("error.stateReconnecting",
                        "Sonic connection failure occurred for environment {0}. Sonic fault-tolerant reconnect is in progress...", env);
                }
                else if(state == Connection.CLOSED && !disconnectRequested.get())
                {
                    // The connection closed without a request from us
                    I18N.error("error.stateClosed", "Connection closed unexpectedly for environment {0}.", env);
                }
            });

            // Under JMS, delivery to consumers on this connection begins only after start.
            connection.start();
            I18N.log("log.stateConnected", "Connection established for environment {0} to SonicMQ Broker at: {1}", env,
                connection.getBrokerURL());
        }
        catch(Exception e)
        {
            throw new IBusConnectionException(I18N.translate("error.connect", "Error establishing a connection to environment: {0}", env), e);
        }
    }

    /**
     * Builds the persistent connection, whose factory has the local store enabled. An exception
     * listener rebuilds it on a dropped connection or on the other code it tests. A rejection
     * listener logs messages the client persistence layer rejects. The connection is not started;
     * this class only uses it to send, and JMS sending does not require a started connection.
     */
    private void createPersistentConnection() throws JMSException, IBusConnectionException
    {
        I18N.log("log.connectInitPersist", "Attempting to establish a persistent connection to SonicMQ for environment {0}", env);

        ConnectionFactory cf = getConnectionFactory(true);
        I18N.log("log.brokerLocPersist", "Attempting persistent connection using broker connection URLs: {0}", cf.getUrlsOrUrl());
        // Assigned directly; the persistent reconnect thread replaces it after closing the old
        // one.
        persistConnection = (Connection) cf.createConnection(SonicUtils.getUsername(env), SonicUtils.getPassword(env));
        persistConnection.setExceptionListener((JMSException ex) ->
        {
            Exception error = ex.getLinkedException() != null ? ex.getLinkedException() : ex;
            String errorMsg = ex.getMessage() + " - " + ex.getErrorCode();
            I18N.error("error.jmsExceptionPersistent", "Error occurred on the persistent bus connection for environment {0}. Error: {1}",
                error, env, errorMsg);

            if(ErrorCodes.testException(ex, ErrorCodes.ERR_CONNECTION_DROPPED) || ErrorCodes.testException(ex, -1))
            {
                I18N.trace("Closing and recreating persistent connection...");
                reconnectPersistentConnection();
            }
        });

        persistConnection.setConnectionStateChangeListener((state) ->
        {
            I18N.trace("Got persistent connection state change event {0} for environment {1}", state, env);
        });

        persistConnection.setRejectionListener((msg, ex) ->
        {
            Exception error = ex.getLinkedException() != null ? ex.getLinkedException() : ex;
            String errorMsg = ex.getMessage() + " - " + ex.getErrorCode();
            I18N.error("error.rejectedMsg", "Client persist message rejected for environment {0}. Error {1}", error, env, errorMsg);
        });

        I18N.log("log.connectedPersist", "Persistent connection established for environment {0} to SonicMQ Broker at: {1}", env,
            persistConnection.getBrokerURL());
    }

    /**
     * compareAndSet lets only one reconnect thread run; calls made while one is running return at
     * once. The thread closes and clears the old connection, then retries createConnection every
     * 15 seconds until it succeeds or a disconnect is requested. On success it reattaches consumer
     * pools, replaces managed sessions, restarts durable subscription cleanup and sets CONNECTED.
     */
    public void reconnectConnection()
    {
        if(isReconnecting.compareAndSet(false, true))
        {
            Thread reconnectThread = IBusUtils.newThread(() ->
            {
                try
                {
                    this.durableSubCleanup.stop(false);
                    SonicUtils.closeNoLog(connection);
                    // Set to null so getState falls back to the base state, which is set to
                    // RECONNECTING just below.
                    connection = null;
                    // Pooled producer sessions from the dead connection are dropped before the
                    // retries start.
                    sessions.clear();
                    asyncSessions.clear();
                    setState(ConnectionState.RECONNECTING);

                    while(!disconnectRequested.get())
                    {
                        try
                        {
                            createConnection();
                        }
                        catch(Exception e)
                        {
                            I18N.error("error.reconnect", "Error occurred reconnecting the connection.", e);
                            // Waits 15 seconds between attempts. continue re-checks
                            // disconnectRequested, so a disconnect stops the loop after the
                            // current sleep.
                            IBusUtils.sleep(15000);
                            continue;
                        }

                        // On successful connect, reestablish all subscribers
                        I18N.log("log.reconnected", "iBus reconnection successful. Reestablishing subscribers");
                        // Cleared again after the new connection exists, so any old-connection
                        // session returned to a pool during the outage is discarded too.
                        sessions.clear();
                        asyncSessions.clear();
                        for(SonicConsumerSessionPool iBusSession : namedPools.values())
                        {
                            iBusSession.reconnect();
                        }

                        // Managed sessions should be replaced and a notification fired
                        synchronized(managedSessions)
                        {
                            for(Map.Entry<String, ManagedSession> entry : managedSessions.entrySet())
                            {
                                try
                                {
                                    ManagedSession managedSession = entry.getValue();
                                    // Each old session is closed and a new one is made with the
                                    // same mode and name. If one replacement fails, the error is
                                    // logged and the loop moves on to the rest.
                                    SonicUtils.closeNoLog(managedSession.session);
                                    managedSession.session = connection.createSession(
                                        managedSession.sessionMode == 0, managedSession.sessionMode,
                                        "ManagedSession-" + SonicUtils.fixupClientId(entry.getKey()));
                                    if(managedSession.listener != null)
                                    {
                                        managedSession.listener.onSessionRecreation(entry.getKey(), managedSession.session);
                                    }
                                }
                                catch(Exception e)
                                {
                                    I18N.error("error.recreateManagedSession", "Error occurred recreating managed session.", e);
                                }
                            }
                        }

                        this.durableSubCleanup.start(env, busDirLoc);
                        I18N.log("log.reconnectedFin", "Finished iBus reconnection successfully.");
                        setState(ConnectionState.CONNECTED);
                        // Leaves the retry loop after one successful reconnect; the finally block
                        // then resets the flag.
                        return;
                    }
                }
                finally
                {
                    // The flag is cleared before notifyAll, so woken waiters in
                    // getManagedJMSSession see that the reconnect is over.
                    this.isReconnecting.set(false);
                    synchronized(reconnectWait)
                    {
                        reconnectWait.notifyAll();
                    }
                }
            }, "SonicIBusConnection Connection Reconnect Thread - " + env);
            // Also clears the flag and wakes waiters if the thread dies from an uncaught
            // throwable.
            reconnectThread.setUncaughtExceptionHandler((thr, t) ->
            {
                isReconnecting.set(false);
                synchronized(reconnectWait)
                {
                    reconnectWait.notifyAll();
                }
            });
            reconnectThread.start();
        }
    }

    /**
     * Uses the same single-thread guard as the main reconnect, retrying every 10 seconds. On
     * success it drains persistentQueue through publishNoRetry. It only runs from the persistent
     * connection's listener, so useClientPersist is true and the persistent pool is used. The
     * first failed replay puts that message back and stops, leaving the rest queued until the next
     * persistent reconnect.
     */
    private void reconnectPersistentConnection()
    {
        if(isPersistReconnecting.compareAndSet(false, true))
        {
            Thread reconnectThread = IBusUtils.newThread(() ->
            {
                try
                {
                    SonicUtils.closeNoLog(persistConnection);
                    persistConnection = null;
                    // Pooled sessions of the closed persistent connection are dropped so publishes
                    // do not reuse them.
                    this.persistentSessions.clear();

                    while(!disconnectRequested.get())
                    {
                        try
                        {
                            createPersistentConnection();
                        }
                        catch(Exception e)
                        {
                            I18N.error("error.reconnectPersist", "Error occurred reconnecting the persistent connection.", e);
                            IBusUtils.sleep(10000);
                            continue;
                        }

                        // On successful connect send all cached messages
                        I18N.log("log.reconnectedPersist", "iBus persistent reconnection successful. Forwarding cached messages.");
                        // Cleared again once connected, discarding any old-connection session
                        // returned to the pool during the outage.
                        persistentSessions.clear();

                        IBusMessage message = null;
                        while((message = persistentQueue.poll()) != null)
                        {
                            try
                            {
                                publishNoRetry(message);
                            }
                            catch(Exception e)
                            {
                                I18N.error("error.forwardCachedMsgs", "Error forwarding cached persistent messages.", e);
                                // The message that failed goes back into the queue, and replay
                                // stops so the loop does not keep failing against a bad
                                // connection.
                                persistentQueue.offer(message);
                                break;
                            }
                        }

                        I18N.log("log.reconnectedPersistFin", "Finished iBus persistent reconnection successfully.");
                        return;
                    }
                }
                finally
                {
                    this.isPersistReconnecting.set(false);
                }
            }, "SonicIBusConnection Persistent Connection Reconnect Thread - " + env);
            reconnectThread.setUncaughtExceptionHandler((thr, t) -> isPersistReconnecting.set(false));
            reconnectThread.start();
        }
    }

    /**
     * Builds the factory by hand when the primary endpoint is LOCAL or administered objects are
     * disabled. Otherwise it looks up DI_QCF through JNDI at busDirLoc. It then applies client and
     * connect ids, shared settings, local-store settings when persist is true, and optional
     * overrides from advanced config that replace the defaults. Unparseable overrides are logged
     * at trace and ignored.
     */
    private ConnectionFactory getConnectionFactory(boolean persist) throws IBusConnectionException
    {
        try
        {
            ConnectionFactory cf;
            boolean useAdminObjects = getConfig().advanced().get(SonicConfig.ADMINISTERED_OBJECTS_ENABLED, true);
            if("LOCAL".equals(EnvironmentDetails.getPrimaryEndpoint(env)) || !useAdminObjects)
            {
                // For local use or without AdminObjects we setup the ConnectionFactory by hand
                if(IBusUtils.isEmpty(busDirLoc))
                {
                    I18N.log("durableCleanupDisabled",
                        "No bus directory location found. Durable Subscription Cleanup will be disabled.");
                }

                String messageBrokerUrl = getConfig().advanced().get(SonicConfig.MESSAGE_BROKER_URL, "");
                if(IBusUtils.isEmpty(messageBrokerUrl))
                {
                    if("LOCAL".equals(EnvironmentDetails.getPrimaryEndpoint(env)))
                    {
                        // Default if none provided
                        messageBrokerUrl = "tcp://localhost:2510";
                    }
                    else
                    {
                        throw new IBusConnectionException(
                            I18N.translate("error.conLoc", "A message broker URL must be specified when not using Sonic AdminObjects"));
                    }
                }

                // These defaults apply only to a hand-built factory; a looked-up factory keeps its
                // administered settings except those set further down.
                cf = new ConnectionFactory();
                cf.setConnectionURLs(messageBrokerUrl);
                cf.setFaultTolerant(true);
                cf.setLoadBalancing(true);
                cf.setFaultTolerantReconnectTimeout(60);
                cf.setInitialConnectTimeout(60);
                cf.setSocketConnectTimeout(15000);
                cf.setPingInterval(30);
                cf.setPrefetchCount(1);
                cf.setPrefetchThreshold(0); // Disabled
                cf.setMonitorInterval(10);
                cf.setEnableCompression(true);
            }
            else
            {
                // For non-local, we look up the factory through Sonic AdminObjects
                if(IBusUtils.isEmpty(busDirLoc))
                {
                    throw new IBusConnectionException(I18N.translate("error.busDirLoc",
                        "Failed to lookup bus directory location for environment {0}", env));
                }

                I18N.log("log.busDirLoc", "BusDirectory location: {0}", busDirLoc);
                Context context = null;
                // The context class loader is switched to this class's loader for the JNDI lookup
                // and restored in finally, even if the lookup fails.
                ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
                try
                {
                    // Use this class's loader as the context loader during the lookup
                    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                    context = new InitialContext(SonicUtils.getDirectoryServiceEnv(env, busDirLoc));
                    cf = (ConnectionFactory) context.lookup("DI_QCF");
                }
                catch(Exception e)
                {
                    throw new IBusConnectionException(I18N.translate("error.lookupQCF", "Error looking up Sonic ConnectionFactory."), e);
                }
                finally
                {
                    SonicUtils.close(context);
                    Thread.currentThread().setContextClassLoader(oldLoader);
                }

                if(cf == null)
                {
                    throw new IBusConnectionException(I18N.translate("error.lookupQCFNull",
                        "Error looking up Sonic ConnectionFactory. No factory was returned."));
                }
            }

            // The persistent client id is the connection id plus Persistent, and a stored ClientId
            // file can replace it. The non-persistent id is the configured client id or the
            // connection id. The connect id is the client id plus ConnID, and both ids are fixed
            // up before being set.
            String defaultConId = getConnectionId();
            String clientId =
                persist ? getPersistClientId(defaultConId + "Persistent") : getNonPersistClientId(defaultConId);
            try
            {
                cf.setConnectID(SonicUtils.fixupConId(clientId + "ConnID"));
                cf.setClientID(SonicUtils.fixupClientId(clientId));
            }
            catch(Exception e)
            {
                // If setting ids fails, the factory keeps its own defaults and clientIdSet becomes
                // false.
                clientIdSet = false;
                I18N.error("error.clientId", "Error setting client and connect id on connection factory. Attempting to use default.", e);
            }

            // Wait at most 10 seconds for deliveries to close
            cf.setSelectorAtBroker(true);
            cf.setDeliveryCloseTimeout(TimeUnit.SECONDS.toMillis(10));
            // The directory is set for both connections, but only a persistent factory enables the
            // local store.
            cf.setLocalStoreDirectory(this.persistLoc.getPath());

            if(persist)
            {
                cf.setEnableLocalStore(true);
                // The store size limit comes from the client persistence config, evaluated against
                // persistLoc.
                cf.setLocalStoreSize(getConfig().clientPersistence().getMaxSize(persistLoc));
                cf.setPersistentDelivery(true);
                cf.setLocalStoreWaitTime(1);
            }

            String prop = getConfig().advanced().get("ibus.connection.timeout.connect.millis", "");
            if(!prop.isEmpty())
            {
                try
                {
                    // The property is in milliseconds and the factory takes seconds, and toSeconds
                    // truncates: 45000 gives 45, 1500 gives 1, 999 gives 0.
                    cf.setInitialConnectTimeout((int) TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(prop)));
                }
                catch(NumberFormatException e)
                {
                    I18N.trace("Error setting custom initial connect timeout", e);
                }
            }

            prop = getConfig().advanced().get("ibus.connection.timeout.socket.millis", "");
            if(!prop.isEmpty())
            {
                try
                {
                    // Passed through unconverted; this timeout takes milliseconds, like the 15000
                    // default set above.
                    cf.setSocketConnectTimeout(Integer.parseInt(prop));
                }
                catch(NumberFormatException e)
                {
                    I18N.trace("Error setting custom socket connect timeout", e);
                }
            }

            prop = getConfig().advanced().get(SonicConfig.RECONNECT_TIMEOUT, "");
            if(!prop.isEmpty())
            {
                try
                {
                    cf.setFaultTolerantReconnectTimeout(Integer.parseInt(prop));
                }
                catch(NumberFormatException e)
                {
                    I18N.trace("Error setting custom fault tolerant reconnect timeout", e);
                }
            }

            prop = getConfig().advanced().get(SonicConfig.MONITOR_INTERVAL, "");
            if(!prop.isEmpty())
            {
                try
                {
                    cf.setMonitorInterval(Integer.parseInt(prop));
                }
                catch(NumberFormatException e)
                {
                    I18N.trace("Error setting custom monitor interval time", e);
                }
            }

            prop = getConfig().advanced().get(SonicConfig.USE_COMPRESSION, "");
            if(!prop.isEmpty())
            {
                // Boolean.valueOf treats any value other than a case-insensitive true as false, so
                // a mistyped value turns compression off.
                cf.setEnableCompression(Boolean.valueOf(prop));
            }

            return cf;
        }
        catch(IBusConnectionException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IBusConnectionException(I18N.translate("error.qcf", "Error creating Sonic ConnectionFactory."), e);
        }
    }

    /**
     * Reads the ClientId file in persistLoc. A non-empty trimmed value wins over defaultID, so the
     * persistent client id stays the same across restarts even if the connection id changes; for
     * example, a file holding "abc" followed by a newline gives abc. Otherwise defaultID is
     * written to the file and returned. Read and write errors are logged and fall back to
     * defaultID.
     */
    private String getPersistClientId(String defaultID)
    {
        File idFile = new File(persistLoc, "ClientId");
        if(idFile.exists())
        {
            try
            {
                String existingID = FileUtils.readFileToString(idFile, "UTF-8").trim();
                if(!existingID.isEmpty())
                {
                    return existingID;
                }
            }
            catch(IOException e)
            {
                I18N.error("error.readClientId", "Error reading from persistent client id file {0}", e, idFile.getAbsolutePath());
            }
        }

        try
        {
            FileUtils.writeStringToFile(idFile, defaultID, "UTF-8");
        }
        catch(IOException e)
        {
            I18N.error("error.writeClientId", "Error writing to persistent client id file {0}", e, idFile.getAbsolutePath());
        }

        return defaultID;
    }

    private String getNonPersistClientId(String defaultID)
    {
        // A configured client id is used only when non-empty, and clientIdSet records whether one
        // was used.
        String id = getConfig().getClientId("");
        clientIdSet = !id.isEmpty();
        return !id.isEmpty() ? id : defaultID;
    }

    /**
     * Maps the broker client's connection state to a ConnectionState. CLOSED becomes DISCONNECTED
     * only after a requested disconnect and DROPPED otherwise; states not listed become UNKNOWN.
     */
    private ConnectionState mapForeignConnectionState(int state)
    {
        switch(state)
        {
            case Connection.CONNECTED:
                return ConnectionState.CONNECTED;
            case 1:
                return ConnectionState.RECONNECTING;
            case Connection.FAILED:
                return ConnectionState.DROPPED;
            case Connection.CLOSED:
                return disconnectRequested.get() ? ConnectionState.DISCONNECTED : ConnectionState.DROPPED;
            default:
                return ConnectionState.UNKNOWN;
        }
    }

    /**
     * Periodic task that closes stale pooled producer sessions, asks each consumer pool to clean
     * itself up, and purges cleared weak entries from namedPools. run catches every Exception,
     * because a scheduleWithFixedDelay task that throws is never run again.
     */
    private class SessionCleanup implements Runnable
    {
        private ScheduledExecutorService executor;

        @Override
        public void run()
        {
            try
            {
                // Cleanup and close any stale sessions in the pools
                SonicUtils.closeNoLog(persistentSessions.cleanupStale().toArray());
                SonicUtils.closeNoLog(sessions.cleanupStale().toArray());
                SonicUtils.closeNoLog(asyncSessions.cleanupStale().toArray());

                // Do the same with the consumer pools
                for(SonicConsumerSessionPool s : namedPools.values())
                {
                    s.cleanupStale();
                }

                // Also remove any null weak references from the map
                namedPools.cleanup();
            }
            catch(Exception e)
            {
                I18N.error("error.sessionCleanup", "Error occurred in SessionCleanup Thread", e);
            }
        }

        /**
         * The synchronized null check makes repeated starts harmless. stop sets the executor to
         * null so a later connect can start a fresh one. A main-connection reconnect restarts the
         * durable subscription cleanup but leaves this task running.
         */
        synchronized void start()
        {
            if(executor == null)
            {
                executor = Executors.newSingleThreadScheduledExecutor(
                    InternalUtils.nonContextualThreadFactory("SonicIBusConnection Session Cleanup Thread - " + env));
                // The first run waits one interval too, so nothing is cleaned right after connect.
                long runDelay = getConfig().request().getPoolCleanupInterval(TimeUnit.SECONDS);

                // Schedule a recurring cleanup
                executor.scheduleWithFixedDelay(this, runDelay, runDelay, TimeUnit.SECONDS);
            }
        }

        synchronized void stop()
        {
            // Waits up to 500 ms for a run in progress before dropping the executor.
            IBusUtils.shutdownExecutor(executor, 500, TimeUnit.MILLISECONDS);
            executor = null;
        }
    }

    /**
     * Mode and listener are fixed when created. The session is volatile because the reconnect
     * thread replaces it while callers read it in getManagedJMSSession.
     */
    private static class ManagedSession
    {
        final int sessionMode;
        final ManagedSessionStatusListener listener;
        volatile Session session;

        public ManagedSession(int sessionMode, ManagedSessionStatusListener listener)
        {
            this.sessionMode = sessionMode;
            this.listener = listener;
        }
    }

    /**
     * Completes a file-transfer future from channel status changes. DONE completes it with the
     * reply built from the server's first message. CANCELLED is only logged. FAILED and the other
     * listed status codes cancel the channel and fail the future with the status and the exception
     * passed in. Any other status is ignored.
     */
    private static class RfcListener<P> implements ChannelListener
    {
        private final CompletableFutureReply<P> future;
        private final IBusReply reply;

        RfcListener(CompletableFutureReply<P> future, IBusReply reply)
        {
            this.future = future;
            this.reply = reply;
        }

        @Override
        public void onChannelStatus(Channel channel, Exception ex)
        {
            try
            {
                ChannelStatus cs = channel.getChannelStatus();
                switch(cs.getStatus())
                {
                    case ChannelStatus.DONE:
                        future.complete(reply);
                        I18N.trace("Completed file transfer of {0}", future.getRequest().getIncomingFile().getAbsolutePath());
                        break;
                    case ChannelStatus.CANCELLED:
                        I18N.trace("Cancelled file transfer of {0}", future.getRequest().getIncomingFile().getAbsolutePath());
                        break;
                    case ChannelStatus.FAILED:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                        SonicUtils.cancelRfc((RecoverableFileChannel) channel);
                        future.completeExceptionally(new IBusConnectionException(
                            I18N.translate("error.fileTrasnferClosed", "Error occurred during file transfer with RFC status: {0}", cs.getStatus()),
                            ex));
                        I18N.trace("Error during file transfer of {0}", future.getRequest().getIncomingFile().getAbsolutePath());
                        break;
                }
            }
            catch(Exception e)
            {
                I18N.error("error.statusUpdate", "Error occurred during status update", e);
            }
        }
    }

    /**
     * Implemented by callers of createManagedJMSSession. It is called on the reconnect thread
     * while the managedSessions lock is held, so other threads creating or closing managed
     * sessions wait until it returns.
     */
    public static interface ManagedSessionStatusListener
    {
        /**
         * Called when a session is recreated due to a reconnection occurring.
         * 
         * @param id - the session id
         * @param session - the new {@link Session}
         */
        void onSessionRecreation(String id, Session session);
    }
}

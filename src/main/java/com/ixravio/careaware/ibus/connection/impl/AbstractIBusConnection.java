package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.annotation.PreDestroy;

/**
 * A connection to the bus of one environment. Obtain it from an {@link ObjectLoader}
 * ({@code loader.getInstance(AbstractIBusConnection.class, env)}): the environment's config names the implementation.
 */
public abstract class AbstractIBusConnection {
    private static final I18N I18N = I18NFactory.createI18N(AbstractIBusConnection.class);

    /** Version of this connection, sent with requests as {@code IBUS_CONNECTION_VERSION}. */
    public static final String CONNECTION_VERSION = "2";

    protected final String env;
    /** Schedules the timeouts of requests. */
    protected final ScheduledExecutorService requestTimeoutExecutor;

    private final ConnectionConfig config;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private final AtomicReference<ConnectionIdentifier> connectionId = new AtomicReference<>();

    protected AbstractIBusConnection(ConnectionConfig config, ObjectLoader loader) {
        this.config = config;
        this.env = config.getEnvironment();
        // One thread fires all request timeouts, so a timeout task must not block.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
                InternalUtils.nonContextualThreadFactory("iBus Request Timeout Thread - " + env));
        // Cancelled timeouts leave the queue at once, so answered requests with long timeouts do
        // not pile up until they would have expired.
        executor.setRemoveOnCancelPolicy(true);
        this.requestTimeoutExecutor = executor;
    }

    /** The config of the environment. */
    public ConnectionConfig getConfig() {
        return config;
    }

    /** The environment connected to. */
    public String getEnvironment() {
        return env;
    }

    /** The state of the connection. */
    public ConnectionState getState() {
        return state;
    }

    protected void setState(ConnectionState state) {
        this.state = state;
    }

    /** The identifier of this connection. */
    public String getConnectionId() {
        // The id is made on first use and kept. updateAndGet may run the function more than once
        // under contention, so generateConnectionIdentifier must have no side effects; the stored
        // id is the one that wins.
        return connectionId.updateAndGet(id -> id != null ? id : generateConnectionIdentifier()).toString();
    }

    protected ConnectionIdentifier generateConnectionIdentifier() {
        return new ConnectionIdentifier(env);
    }

    /** Where the connection connects to. */
    public abstract String getConnectionUrl();

    /** Connects, unless connected already. */
    public synchronized void connect() throws IBusConnectionException {
        // Only CONNECTED skips; RECONNECTING, DROPPED and UNKNOWN connect again. The lock keeps
        // two callers from connecting at once.
        if (getState() != ConnectionState.CONNECTED) {
            connectInternal();
        }
    }

    /** Disconnects. */
    @PreDestroy
    public synchronized void disconnect() {
        disconnectInternal();
        // The state changes only after disconnectInternal returns; if it throws, the state is left
        // as it was.
        setState(ConnectionState.DISCONNECTED);
    }

    /** Publishes the message on its channels. */
    public void publish(IBusMessage message) throws IBusConnectionException {
        publishInternal(prepare(message));
    }

    /** Publishes the message without waiting: the future completes once it is sent. */
    public CompletableFutureAck publishAsync(IBusMessage message) {
        // A failure in prepare is thrown to the caller; only failures of publishAsyncInternal
        // complete the future.
        CompletableFutureAck ack = new CompletableFutureAck(prepare(message));
        try {
            publishAsyncInternal(ack);
        } catch (Exception e) {
            ack.completeExceptionally(e);
        }
        return ack;
    }

    /**
     * Sends the request and waits for its reply.
     *
     * @throws IBusTimeoutException when no reply came within the request's timeout
     */
    public IBusReply invoke(IBusRequest request) throws IBusConnectionException, InterruptedException {
        return invokeInternal(prepare(request));
    }

    /**
     * Sends the request without waiting: the future completes with the reply, or with an
     * {@link IBusTimeoutException} when none came within the request's timeout.
     *
     * @param context handed to the callback with the reply
     * @param callback called with the reply and the context, may be null
     */
    public <P> CompletableFutureReply<P> invokeAsync(IBusRequest request, P context, BiConsumer<IBusReply, P> callback) {
        IBusRequest prepared = prepare(request);
        CompletableFutureReply<P> future = new CompletableFutureReply<>(prepared);
        if (callback != null) {
            future.thenAccept(reply -> callback.accept(reply, context));
        }
        // A file transfer gets no timeout: its future completes only through invokeAsyncInternal.
        if (!prepared.isFileTransfer()) {
            // The timeout is scheduled before the send, so a send that stalls still times out. The
            // delay is the prepared request's, which already holds the config default when the
            // caller set none.
            ScheduledFuture<?> timeout = requestTimeoutExecutor.schedule(() -> future.completeExceptionally(
                new IBusTimeoutException(I18N.translate("error.timeout", "Timeout occurred waiting for reply from transaction {0}:{1}",
                    prepared.getChannel(), prepared.getTransactionName()))),
                prepared.getTimeout(), TimeUnit.MILLISECONDS);
            // Cancelling once the future finishes removes the task from the queue, through the
            // remove-on-cancel policy.
            future.thenFinally(() -> timeout.cancel(false));
        }
        try {
            invokeAsyncInternal(future);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /** A new manager of message subscriptions, delivered by the pool of that group and name (null for the default). */
    public MessageSubscriptionManager newMessageManager(String group, String name) throws IBusConnectionException {
        return getDeliveryPool(group, name).newMessageManager();
    }

    /** A new manager of request subscriptions, delivered by the pool of that group and name (null for the default). */
    public RequestSubscriptionManager newRequestManager(String group, String name) throws IBusConnectionException {
        return getDeliveryPool(group, name).newRequestManager();
    }

    private IBusMessage prepare(IBusMessage message) {
        return withTenant(new IBusMessage.Builder(message), message).build();
    }

    private IBusRequest prepare(IBusRequest request) {
        IBusRequest.Builder builder = withTenant(new IBusRequest.Builder(request), request)
            .property("IBUS_CONNECTION_VERSION", CONNECTION_VERSION);
        // A request that carries IBUS_TIMEOUT keeps it; otherwise the config's request timeout, in
        // milliseconds, is used.
        if (request.getProperty("IBUS_TIMEOUT") == null) {
            builder.timeout(config.getRequestTimeout(TimeUnit.MILLISECONDS));
        }
        return builder.build();
    }

    private <B extends IBusPayload.Builder<B>> B withTenant(B builder, IBusPayload payload) {
        String tenant = config.getTenant();
        // A tenant already on the payload wins. Nothing is added when the config's tenant is
        // empty; getTenant must not return null here.
        return tenant.isEmpty() || payload.getProperty("IBUS_TENANT_KEY") != null ? builder
            : builder.property("IBUS_TENANT_KEY", tenant);
    }

    protected abstract void connectInternal() throws IBusConnectionException;

    protected abstract void disconnectInternal();

    protected abstract void publishInternal(IBusMessage message) throws IBusConnectionException;

    protected abstract void publishAsyncInternal(CompletableFutureAck futureAck) throws Exception;

    protected abstract IBusReply invokeInternal(IBusRequest request)
        throws IBusConnectionException, IBusTimeoutException, InterruptedException;

    protected abstract <P> void invokeAsyncInternal(CompletableFutureReply<P> future) throws Exception;

    protected abstract AbstractDeliveryPool getDeliveryPool(String group, String name) throws IBusConnectionException;

    /** Key of a delivery pool: its group and name. */
    protected static final class PoolKey {
        public final String group;
        public final String name;

        public PoolKey(String group, String name) {
            this.group = group;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PoolKey && Objects.equals(group, ((PoolKey) obj).group) && Objects.equals(name, ((PoolKey) obj).name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(group, name);
        }
    }
}

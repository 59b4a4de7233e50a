package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractDeliveryPool;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConsumer;
import com.ixravio.careaware.ibus.connection.impl.AbstractMessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.impl.AbstractRequestSubscriptionManager;
import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription;
import com.ixravio.careaware.ibus.connection.impl.AbstractSubscriptionManager;
import com.ixravio.careaware.ibus.connection.impl.IBusConsumer;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.Message;
import javax.jms.Topic;

import progress.message.jclient.MultiTopic;

/**
 * Message consumer pool which wraps Sonic JMS sessions to provide a basic thread pool which optimizes or disables some
 * Sonic configurations.
 */
public class SonicConsumerSessionPool extends AbstractDeliveryPool
{
  /** Internationalization for logging and exceptions. */
  private static final I18N I18N = I18NFactory.createI18N(SonicConsumerSessionPool.class);

  /** Collection of muxed delivery sessions used to register consumers with the pool. */
  private final Set<SonicConsumerSession> sessions;
  /** Collection of general purpose consumer wrapper used to assist with cleanup, reconnection, etc. */
  final Set<SonicConsumer<?, ?>> consumers;

  /** Used to block new consumer creation while stale consumer eviction occurs. */
  private final ReadWriteLock cleanupLock;

  /**
   * Creates a new consumer pool with the provided name and sizing taken from the current config.
   *
   * @param conn
   *          the connection used to create these sessions.
   * @param group
   *          the name of the consumer pool group, used for client id uniqueness.
   * @param name
   *          the name of individual members of the consumer pool group, used for client id uniqueness.
   * @throws IBusConnectionException
   *           if there is an error initially creating the Sonic session muxers.
   */
  SonicConsumerSessionPool(SonicIBusConnection conn, String group, String name) throws IBusConnectionException
  {
    super(conn, group, name);
    // Both sets are synchronized, but iteration over them still goes through IBusUtils.safeCopy.
    this.sessions = Collections.synchronizedSet(new LinkedHashSet<>());
    this.consumers = Collections.synchronizedSet(new LinkedHashSet<>());
    cleanupLock = new ReentrantReadWriteLock(false);

    // The setting is in minutes. The default is 60 * 24 * 7 = 10080 minutes, which is 604,800,000
    // ms. The long literal keeps the arithmetic in long.
    long timeout = TimeUnit.MINUTES.toMillis(conn.getConfig().advanced()
                                                 .get(SonicConfig.DURABLE_SUB_TIMEOUT, 60l * 24 * 7));
    // Sessions are named "Default0", "Default1", and so on, or "group:name" plus an index such as
    // "g:n0". If only one of the two is null, string concatenation yields "null", as in "null:n0".
    String sessionName = group == null && name == null ? "Default" : group + ":" + name;
    for (int i = 0; i < getSize(); i++)
      sessions.add(new SonicConsumerSession(conn, sessionName + i, timeout));

    // The sessions start with no JMS session; this creates them. Any failure propagates out of the
    // constructor.
    reconnectInternal();

    I18N.log("log.createSonicSessionPool", "Creating Sonic session pool. size={0}, group={1}, name={2}", getSize(),
             group, name);
  }

  @Override
  public SonicIBusConnection getConnection()
  {
    return (SonicIBusConnection) connection;
  }

  public MessageSubscriptionManager newMessageManager()
  {
    return new SonicMessageSubscriptionManager(this);
  }

  public RequestSubscriptionManager newRequestManager()
  {
    return new SonicRequestSubscriptionManager(this);
  }

  /** Disconnects the pool's sessions and marks the pool eligible for removal when it has no consumers. */
  void cleanupStale()
  {
    // Block any new consumer creation
    cleanupLock.writeLock().lock();
    // The write lock excludes register(), which holds the read lock, so no consumer is added to a
    // session while it is being disconnected. remove() does not take this lock.
    try
    {
      // Don't support shutting down a session with active consumers. This would either stop another consumer from
      // receiving messages, or would stop receiving messages entirely from a Sonic connection.
      if (consumers.isEmpty())
      {
        for (SonicConsumerSession session : IBusUtils.safeCopy(sessions))
          session.disconnect();

        // Only reached with no consumers; otherwise cleanupStale() does nothing.
        getConnection().eligibleForRemoval(this, true);
      }
    }
    finally
    {
      cleanupLock.writeLock().unlock();
    }
  }

  /** Recreates receiving sessions and re-registers all consumers. */
  void reconnect()
  {
    try
    {
      // Sessions are recreated first, then every consumer is removed with unsubscribe=true and
      // registered again on the new sessions.
      reconnectInternal();

      // The loops run over a copy because remove() and register() both change the consumers set.
      Set<SonicConsumer<?, ?>> copy = IBusUtils.safeCopy(consumers);

      // Close down all existing consumers
      for (SonicConsumer<?, ?> consumer : copy)
      {
        try
        {
          consumer.remove(true);
        }
        catch (IBusConnectionException e)
        {
          // Removal may fail if handles are already closed
        }
      }

      // Re-register all consumers
      for (SonicConsumer<?, ?> consumer : copy)
      {
        try
        {
          consumer.register();
        }
        catch (IBusConnectionException e)
        {
          // A failed consumer is left out of the consumers set, since remove() took it out and
          // register() never re-added it. The remaining consumers continue.
          I18N.error("error.reregister", "Error occurred re-registering a consumer.", e);
        }
      }
    }
    catch (IBusConnectionException e)
    {
      I18N.error("error.recreateRecSession", "Error occurred recreating receive session.", e);
    }
  }

  /** Recreates the internal, muxed sessions used for asynchronous consumer registration. */
  private void reconnectInternal() throws IBusConnectionException
  {
    // Clears removal eligibility before recreating sessions, so a pool marked by cleanupStale() is
    // kept.
    getConnection().eligibleForRemoval(this, false);
    for (SonicConsumerSession session : IBusUtils.safeCopy(sessions))
      session.reconnect();
  }

  /** Message channel subscription manager specifically built to take advantage of pooled consumer registration. */
  protected class SonicMessageSubscriptionManager
    extends AbstractMessageSubscriptionManager<SonicConsumerSessionPool>
  {
    /** Creates a message subscription manager for the associated pool. */
    protected SonicMessageSubscriptionManager(SonicConsumerSessionPool pool)
    {
      super(pool);

      // Multi-channel registration supported natively by Sonic
      supportMultiChannel(true);

      // Add tenant ID to filters for shared/durable consumers
      addTenantToFilters(true);
    }

    @Override
    public SonicMessageSubscriptionManager mode(SubscriptionMode mode)
    {
      super.mode(mode);

      // Consolidated handlers are only supported for non-shared, non-durable subscriptions
      supportConsolidatedHandlers(!mode.isShared() && !mode.isDurable());
      return this;
    }

    @Override
    protected IBusConsumer<MessageSubscription> createConsumer(MessageSubscription subscription) throws IBusConnectionException
    {
      SonicMessageConsumer consumer = new SonicMessageConsumer(SonicConsumerSessionPool.this, this, subscription);
      // Registration happens before returning, so a failed registration yields no consumer object.
      consumer.register();
      return consumer;
    }
  }

  /** Request/reply subscription manager specifically built to take advantage of pooled consumer registration. */
  protected class SonicRequestSubscriptionManager
    extends AbstractRequestSubscriptionManager<SonicConsumerSessionPool>
  {
    /** Creates a request-reply subscription manager for the associated pool. */
    protected SonicRequestSubscriptionManager(SonicConsumerSessionPool pool)
    {
      super(pool);

      // Multi-channel registration supported natively by Sonic
      supportMultiChannel(true);

      // Add tenant ID to filters for shared/durable consumers
      addTenantToFilters(true);
    }

    @Override
    protected SonicRequestConsumer createConsumer(RequestSubscription subscription) throws IBusConnectionException
    {
      // Same rule: the consumer is returned only after it has registered.
      SonicRequestConsumer consumer = new SonicRequestConsumer(SonicConsumerSessionPool.this, this, subscription);
      consumer.register();
      return consumer;
    }
  }

  /** Generic consumer wrapper for Sonic batch consumer registrations. */
  protected abstract class SonicConsumer<S extends AbstractSubscription, M extends AbstractSubscriptionManager<S, ?, SonicConsumerSessionPool, ?>>
      extends AbstractIBusConsumer<S, M>
  {
    /** Collection of Sonic consumer wrappers mapped 1:1 to individual Sonic muxed sessions. */
    private final Map<SonicConsumerSession, SonicConsumerSession.ConsumerWrapper> wrappers;

    /** Creates a general purpose consumer wrapper which can be used with any message format and handling style. */
    protected SonicConsumer(M manager, S subscription) throws IBusConnectionException
    {
      super(manager, subscription);

      // Durable, non-shared consumers are registered with specific client ID. Ensure that one is set.
      if (manager.getMode().isDurable() && !manager.getMode().isShared()
          && !SonicConsumerSessionPool.this.getConnection().isClientIDSet())
        throw new IBusConnectionException(SonicConsumerSessionPool.I18N.translate("error.invalidSub",
                                                         "Durable non-shared consumers require a Sonic client id to be set."));

      // The wrapper keys are fixed to the sessions present at construction. Values stay null until
      // register() fills them.
      this.wrappers = new LinkedHashMap<>();
      for (SonicConsumerSession session : IBusUtils.safeCopy(sessions))
        wrappers.put(session, null);
    }

    public String getQueueName()
    {
      // Reports the first session's topic name, which is null before registration.
      if (wrappers.isEmpty())
        return null;

      SonicConsumerSession.ConsumerWrapper consumer = wrappers.values().iterator().next();
      return consumer == null ? null : consumer.topicName;
    }

    /** Registers the consumer with the Sonic connection via underlying, muxed sessions. */
    protected void register() throws IBusConnectionException
    {
      // Clear interruption from a calling thread.
      // This can stop registrations from occurring while running JUnit cases.
      Thread.interrupted();

      // The read lock lets registrations run concurrently; only cleanupStale() blocks them.
      cleanupLock.readLock().lock();
      try
      {
        // Registering a consumer makes the pool no longer eligible for removal.
        SonicConsumerSessionPool.this.getConnection().eligibleForRemoval(SonicConsumerSessionPool.this, false);
  
        SubscriptionMode mode = manager.getMode();
  
        Map<String, Set<String>> filters = subscription.getFilters();
  
        // Register on each muxed session
        for (Map.Entry<SonicConsumerSession, SonicConsumerSession.ConsumerWrapper> entry : wrappers.entrySet())
        {
          SonicConsumerSession session = entry.getKey();
  
          // Ensure that the thread has a valid receive session available
          session.validateSession();
  
          // FIFO ordering is set on the whole session unless DISABLE_DURABLE_SUB_FIFO is true.
          if (mode.isDurable() && !mode.isShared()
              && !SonicConsumerSessionPool.this.connection.getConfig().advanced()
                                                          .get(SonicConfig.DISABLE_DURABLE_SUB_FIFO, false))
          {
            // Ordered delivery for durable, non-shared subscriptions
            session.setDurableMessageOrder();
          }
  
          // Create the JMS consumer
          SonicConsumerSession.ConsumerWrapper jmsConsumer;
          // One channel uses a plain Topic. Several channels go through one MultiTopic, so there
          // is a single consumer per session.
          if (subscription.getChannels().size() == 1)
          {
            // If the subscription channel is a single entry, use a standard Topic object
            Topic topic = session.createTopic(subscription.getChannels().iterator().next(), mode, filters);
            jmsConsumer = session.createConsumer(this, topic, filters, mode);
          }
          else
          {
            // If there are multiple entries, use a single MultiTopic consumer
            MultiTopic topic = session.createMultiTopic();
            for (String channel : subscription.getChannels())
              topic.add(session.createTopic(channel, mode, filters));
  
            jmsConsumer = session.createConsumer(this, topic, filters, mode);
          }
  
          // Stored so that remove() can close this session's consumer.
          entry.setValue(jmsConsumer);
  
          // Non-shared subscriptions only need to be registered on one session
          if (!mode.isShared())
            break;
        }
  
        // Add to parent list used for cleanup and reconnection
        consumers.add(this);
      }
      catch (Exception e)
      {
        // On failure the consumer is not added to the consumers set. Wrappers already created on
        // earlier sessions stay stored.
        SonicConsumerSessionPool.this.getConnection().checkForReconnect(e);
        throw new IBusConnectionException(SonicConsumerSessionPool.I18N.translate("error.register",
                                                                                  "Error registering for {0}.",
                                                                                  subscription), e);
      }
      finally
      {
        cleanupLock.readLock().unlock();
      }
    }

    /** Sonic has no support for remote updates. Only local updates are supported. */
    public boolean update(S subscription) throws IBusConnectionException
    {
      // Always false, so updates are never applied remotely.
      return false;
    }

    /** Deregisters the consumer with the Sonic connection via the underlying, muxed sessions. */
    public void remove(boolean unsubscribe) throws IBusConnectionException
    {
      // Clear interruption from a calling thread.
      // This can stop registrations from occurring while running JUnit cases.
      Thread.interrupted();
      try
      {
        // Every session is attempted. Only the first failure is kept and thrown after the loop.
        IBusConnectionException ex = null;
        for (Map.Entry<SonicConsumerSession, SonicConsumerSession.ConsumerWrapper> entry : wrappers.entrySet())
        {
          if (entry.getValue() == null)
          {
            // Session is not registered, continue
            continue;
          }

          try
          {
            entry.getKey().remove(entry.getValue(), unsubscribe);
          }
          catch (Exception e)
          {
            // Only throw one exception for all failed deregistrations
            SonicConsumerSessionPool.this.getConnection().checkForReconnect(e);
            if (ex == null)
              ex = new IBusConnectionException(SonicConsumerSessionPool.I18N.translate("error.deregister",
                                                                                       "Error deregistering for {0}.",
                                                                                       getSubscription()), e);
          }
        }

        if (ex != null)
          throw ex;
      }
      finally
      {
        // Runs even when deregistration fails, so reconnect() will not re-register this consumer.
        consumers.remove(this);
      }
    }

    /** Handles incoming Sonic messages. */
    abstract void handleMessage(Message message);
  }
}

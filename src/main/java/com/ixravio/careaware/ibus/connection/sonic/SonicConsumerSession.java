package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.InternalUtils;
import com.ixravio.careaware.ibus.connection.sonic.internal.SonicRedeliverException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Topic;

import progress.message.jclient.MultiTopic;
import progress.message.jclient.Session;

/**
 * Wrapper class for Sonic JMS {@link Session} objects which enables asynchronous topic consumer registration and
 * deregistration across one or more {@link SonicConsumerSessionPool} objects.
 */
class SonicConsumerSession
{
  /** Internationalization for logging and exceptions. */
  private static final I18N I18N = I18NFactory.createI18N(SonicConsumerSession.class);

  /** Reference to the Sonic connection which created this session. */
  private final SonicIBusConnection sonicConn;
  /** The name for this session thread pool session. Used for logging and error messages. */
  private final String name;
  /** Used to provide automatic, timeout based durable subscription management on the Sonic Server. */
  private final long durableSubTimeout;
  /** The underlying Sonic JMS session. */
  private volatile Session jmsSession;

  /**
   * Creates a new consumer session.
   *
   * @param sonicConn
   *          the Sonic connection which created this session.
   * @param name
   *          the name for this session thread pool session. Used for logging and error messages.
   * @param durableSubTimeout
   *          timeout based durable subscription management for each session to enable automatic timeout and cleanup.
   */
  SonicConsumerSession(SonicIBusConnection sonicConn, String name, long durableSubTimeout)
  {
    this.sonicConn = sonicConn;
    this.name = name;
    this.durableSubTimeout = durableSubTimeout;
  }

  /**
   * Validates the existence of the receive session. If the session has been closed (typically for reconnect), a new one
   * is created.
   * 
   * @throws IBusConnectionException
   *           if there is an error creating the receive session.
   */
  synchronized void validateSession() throws IBusConnectionException
  {
    // The session is created lazily and is null again after disconnect(). Because the method is
    // synchronized, concurrent callers create at most one session.
    if (jmsSession == null)
      jmsSession = sonicConn.createReceiveSession(name);
  }

  /** Closes the current session and clears all related resources. */
  synchronized void disconnect()
  {
    // Close errors are not reported. The field is cleared regardless, so the next
    // validateSession() always builds a new session.
    SonicUtils.closeNoLog(jmsSession);

    jmsSession = null;
  }

  /**
   * Recreates the internal session used for asynchronous consumer registration.
   * 
   * @throws IBusConnectionException
   *           if there is an error recreating the receive session.
   */
  synchronized void reconnect() throws IBusConnectionException
  {
    // Disconnect must come first. validateSession() only creates a session when the field is null,
    // so otherwise the old session would be kept.
    disconnect();
    validateSession();
  }

  /**
   * Configures the underlying Sonic JMS session with settings for enforcing FIFO delivery order for durable
   * subscriptions.
   */
  synchronized void setDurableMessageOrder()
  {
    // Requires a prior validateSession(); a null session throws NullPointerException. The setting
    // applies to the whole session, not to one consumer.
    jmsSession.setDurableMessageOrder(true);
  }

  /** Creates an empty {@link MultiTopic} object for session. */
  synchronized MultiTopic createMultiTopic() throws JMSException
  {
    return jmsSession.createMultiTopic();
  }

  /** Creates a {@link Topic} for the provided channel and subscription mode. */
  synchronized Topic createTopic(String channel, SubscriptionMode mode, Map<String, Set<String>> filters) throws JMSException
  {
    String topicName;
    if (mode.isShared())
    {
      // Shared topics are named "[[group]]channel". Group "orders" with filter
      // {IBUS_TENANT_KEY:[t1]} becomes "orders-t1"; with {region:[east]} it becomes
      // "orders-region-east"; with {region:[]} it becomes "orders-region".
      String groupName = mode.getSubscriptionName();

      if (!IBusUtils.isEmpty(filters))
      {
        String filterName;
        // Only the first filter entry and its first value shape the name, so the map's iteration
        // order decides the group name.
        Map.Entry<String, Set<String>> firstFilter = filters.entrySet().iterator().next();
        if ("IBUS_TENANT_KEY".equals(firstFilter.getKey()) && !firstFilter.getValue().isEmpty())
        {
          filterName = firstFilter.getValue().iterator().next();
        }
        else
        {
          filterName = firstFilter.getKey()
                       + (firstFilter.getValue().isEmpty() ? "" : "-" + firstFilter.getValue().iterator().next());
        }

        groupName += "-" + filterName;
      }

      // Names over 64 characters are replaced by an explicit override, keyed by
      // GROUP_SUB_SHORT_NAME + "." + the full group name. If no override is set,
      // InternalUtils.shorten is used instead.
      if (groupName.length() > 64)
      {
        String shortenedName = sonicConn.getConfig().advanced().get(SonicConfig.GROUP_SUB_SHORT_NAME + "." + groupName);
        if (IBusUtils.isEmpty(shortenedName))
          shortenedName = InternalUtils.shorten(groupName, 64, 160);
        I18N.log("log.longGroupName",
                 "Warning: Sonic shared subscription for group: {0} exceeds max length of 64 characters. Please use shorter names. Shortening group name to: {1}.",
                 groupName, shortenedName);
        groupName = shortenedName;
      }
      topicName = "[[" + SonicUtils.fixupConId(groupName) + "]]" + channel;
    }
    else
      topicName = channel;
    return jmsSession.createTopic(topicName);
  }

  /** Creates a {@link MessageConsumer} for the provided channel and subscription mode. */
  synchronized ConsumerWrapper createConsumer(SonicConsumerSessionPool.SonicConsumer<?, ?> sonicConsumer, Topic topic,
                                              Map<String, Set<String>> filters, SubscriptionMode mode)
                                                                                                      throws JMSException
  {
    String messageSelector;
    Map<String, Set<String>> secondaryFilters;
    // If any key cannot appear in a selector, no selector is used and every filter is checked in
    // the listener instead.
    if (!filters.isEmpty() && !isValidSelectorKeys(filters.keySet()))
    {
      messageSelector = null;
      secondaryFilters = filters;
    }
    else if (mode.isShared() && filters.size() > 1)
    {
      Map.Entry<String, Set<String>> primaryFilter = filters.entrySet().iterator().next();
      messageSelector = getMessageSelector(IBusUtils.asMap(primaryFilter.getKey(), primaryFilter.getValue()));
      // The copy keeps the caller's filter map unchanged when the primary key is removed.
      secondaryFilters = new LinkedHashMap<>(filters);
      secondaryFilters.remove(primaryFilter.getKey());
    }
    else
    {
      messageSelector = getMessageSelector(filters);
      secondaryFilters = null;
    }

    String durableId;
    MessageConsumer consumer;
    if (mode.isDurable())
    {
      // Shared durables get a fresh random id for each consumer. Non-shared durables derive the id
      // from the subscription name, so the same name gives the same id on every registration.
      durableId = mode.isShared() ? UUID.randomUUID().toString()
                                  : SonicUtils.fixupConId(InternalUtils.shorten(mode.getSubscriptionName(), 64,
                                                                                160));
      if (messageSelector != null)
      {
        // Ensure that we use default behavior for no timeout so that auto eviction will be properly enabled.
        if (durableSubTimeout > 0)
          consumer = jmsSession.createDurableSubscriber(topic, durableId, messageSelector, false,
                                                        durableSubTimeout);
        else
          consumer = jmsSession.createDurableSubscriber(topic, durableId, messageSelector, false);
      }
      else
      {
        // Ensure that we use default behavior for no timeout so that auto eviction will be properly enabled.
        if (durableSubTimeout > 0)
          consumer = jmsSession.createDurableSubscriber(topic, durableId, durableSubTimeout);
        else
          consumer = jmsSession.createDurableSubscriber(topic, durableId);
      }

      // The topic is tracked for cleanup by name; remove() takes it out again.
      sonicConn.addDurableSubToCleanup(topic.getTopicName());
    }
    else
    {
      durableId = null;
      if (messageSelector != null)
        consumer = jmsSession.createConsumer(topic, messageSelector);
      else
        consumer = jmsSession.createConsumer(topic);
    }

    // Register the local listener to handle asynchronous Sonic deliveries
    consumer.setMessageListener(jmsMsg ->
    {
      try
      {
        // A message is dropped if any secondary property is missing. An empty value set only
        // requires the property to exist; otherwise the value must be in the set.
        if (secondaryFilters != null)
        {
          // Filter based on the rest of the filters that didn't go into the message selector
          for (Map.Entry<String, Set<String>> entry : secondaryFilters.entrySet())
          {
            String value = SonicUtils.getMessageProperty(jmsMsg, entry.getKey());
            if (value == null || !entry.getValue().isEmpty() && !entry.getValue().contains(value))
            {
              I18N.trace("Ignoring message as it did not meet secondary filtering requirements for filter: {0}", entry);
              return;
            }
          }
        }
        sonicConsumer.handleMessage(jmsMsg);
      }
      catch (SonicRedeliverException e)
      {
        // Rethrown as-is so it skips the redelivered check and the logging below.
        throw e;
      }
      catch (RuntimeException ex)
      {
        try
        {
          // The first failure is rethrown so Sonic redelivers. A failure on an already redelivered
          // message is logged and returned, so it is not retried again. If the flag cannot be
          // read, the exception is rethrown.
          if (jmsMsg.getJMSRedelivered())
          {
            I18N.error("error.readMsgDiscard",
                       "An error occurred handling the received message. Message will be discarded.", ex);

            // Message already failed once; acknowledge it rather than endlessly redeliver, and log the failure
            return;
          }
        }
        catch (Exception propertyEx)
        {
          I18N.error("error.getMsgProp", "Error occurred handling required JMS message property.", propertyEx);
          // If we were unable to get the redelivery property, just try to rollback
        }

        I18N.error("error.readMsgRetry",
                   "An error occurred handling the received message. Message will be re-delivered 1 time.", ex);

        // Notify Sonic to re-deliver the message
        throw ex;
      }
    });

    // Reads the topic name, which can throw JMSException after the consumer has already been
    // created.
    return new ConsumerWrapper(topic, durableId, consumer, mode);
  }

  /** Removes the associated Sonic layer consumer. */
  synchronized void remove(ConsumerWrapper consumer, boolean unsubscribe) throws IBusConnectionException
  {
    try
    {
      try
      {
        // The finally block still drops the cleanup entry and unsubscribes when close fails. If
        // both steps throw, the later exception is the one wrapped.
        consumer.consumer.close();
      }
      finally
      {
        if (consumer.mode.isDurable())
        {
          sonicConn.removeDurableSubFromCleanup(consumer.topic.getTopicName());

          // A JMS durable subscription cannot be deleted while a consumer is active on it, so this
          // happens only after close.
          if (unsubscribe)
            jmsSession.unsubscribe(consumer.durableId);
        }
      }
    }
    catch (Exception e)
    {
      throw new IBusConnectionException(I18N.translate("error.deregister", "Error deregistering consumer on channel {0}",
                                                       consumer.topicName),
                                        e);
    }
  }

  /** Data class for returning information used by the consumer wrapper class. */
  static class ConsumerWrapper
  {
    final String topicName;
    final Topic topic;
    final String durableId;
    final MessageConsumer consumer;
    final SubscriptionMode mode;

    ConsumerWrapper(Topic topic, String durableId, MessageConsumer consumer, SubscriptionMode mode) throws JMSException
    {
      this.topicName = topic.getTopicName();
      this.topic = topic;
      this.durableId = durableId;
      this.consumer = consumer;
      this.mode = mode;
    }
  }

  /**
   * Validates a set of keys used to create a SQL92 message selector.
   *
   * Should be a valid Java identifier starting and subsequent characters. Unicode characters can be used.
   *
   * Dots are allowed but are converted to $'s automatically by Sonic, so convert them before being evaluated.
   *
   * @param keys
   *          list of keys to validate
   * @return true for valid keys
   */
  static boolean isValidSelectorKeys(Set<String> keys)
  {
    // Dots become '$' before checking. "patient.id" passes as "patient$id"; "1abc", "a-b" and ""
    // fail.
    return keys.stream().map(k -> k.replace('.', '$'))
               .allMatch(k -> !k.isEmpty() && Character.isJavaIdentifierStart(k.charAt(0))
                              && k.chars().allMatch(Character::isJavaIdentifierPart));
  }

  /** Allow list of property names and values to be converted into a message selector query string. */
  private static String getMessageSelector(Map<String, Set<String>> filters)
  {
    // Null tells the caller to use the overloads without a selector.
    if (filters.size() == 0)
      return null;

    StringBuilder buf = new StringBuilder();

    // Clauses follow map iteration order. {patient.id:[], unit:[A], type:[x,y]} gives "patient$id
    // IS NOT NULL AND unit = 'A' AND type IN ('x','y')".
    for (Map.Entry<String, Set<String>> entry : filters.entrySet())
    {
      if (buf.length() > 0)
        buf.append(" AND ");

      // Replace '.' with '$' for the key.
      buf.append(entry.getKey().replace(".", "$"));

      if (entry.getValue().isEmpty())
      {
        buf.append(" IS NOT NULL");
      }
      else if (entry.getValue().size() == 1)
      {
        buf.append(" = '" + escapeSelectorValue(entry.getValue().iterator().next()) + "'");
      }
      else
      {
        buf.append(" IN (");

        Iterator<String> iter = entry.getValue().iterator();
        while (iter.hasNext())
        {
          buf.append("'").append(escapeSelectorValue(iter.next())).append("'");

          if (iter.hasNext())
            buf.append(",");
        }

        buf.append(")");
      }
    }

    return buf.toString();
  }

  /** Doubles single quotes so a value can be safely embedded in a selector string literal. */
  private static String escapeSelectorValue(String value)
  {
    // "O'Neil" becomes "O''Neil", the SQL92 form of a quote inside a string literal.
    return value == null ? null : value.replace("'", "''");
  }
}

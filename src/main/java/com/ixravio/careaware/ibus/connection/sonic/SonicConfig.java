package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.impl.ConnectionConfigLoader;
import com.ixravio.careaware.ibus.directory.sonic.SonicIBusDirectory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Locale;

/**
 * Extension of {@link ConnectionConfigLoader} for Sonic Connections which provides support for loading
 * Sonic-specific config properties, legacy property migration, and match logic.
 */
public class SonicConfig extends ConnectionConfigLoader
{
  /** Time in milliseconds between durable subscription cleanup runs. */
  public static final String DURABLE_CLEANUP_INTERVAL = "ibus.connection.sonic.cleanup.interval";
  /** Default Sonic specific message publication mode (based on DeliveryMode options). */
  public static final String DEFAULT_PUB_DELIVERY_MODE = "ibus.connection.sonic.publish.mode";
  /** Sonic specific async message pending capacity. If exceeded, un-acknowledged messages will be resent. */
  public static final String ASYNC_PUB_QUEUE_CAPACITY = "ibus.connection.sonic.publish.asyncQueueCapacity";
  /** Sonic specific delivery option to split messages for multiple channels, rather than using Sonic's multi-topic. */
  public static final String SPLIT_MULTITOPIC_DELIVERY = "ibus.connection.sonic.splitMultiTopicDelivery";
  /** Enables or disables the Sonic specific request-reply message selector behavior. */
  public static final String USE_RR_MESSAGE_SELECTOR = "ibus.connection.sonic.useRequestReplyMessageSelector";
  /** Alternate name to use for groups exceeding shared consumer length for channel segment. */
  public static final String GROUP_SUB_SHORT_NAME = "ibus.connection.sonic.sub.group.shortname";

  /**
   * Connection URL used if admin objects are not enabled; e.g.
   * <pre>tcp://broker1:2506,broker2:2506[tcp://broker3:2506]p#quota#size</pre>
   */
  public static final String MESSAGE_BROKER_URL = "ibus.connection.sonic.broker.url";
  /** True/false value indicating if admin objects hosted in the directory should be used. */
  public static final String ADMINISTERED_OBJECTS_ENABLED = "ibus.connection.sonic.useAdminObj";
  /** Reconnection timeout in milliseconds as supported by Sonic connections. */
  public static final String RECONNECT_TIMEOUT = "ibus.connection.sonic.reconnect";
  /** Timeout in milliseconds used by delivery monitor to determine if Sonic should be queried to check for durable publications. */
  public static final String MONITOR_INTERVAL = "ibus.connection.sonic.monitor.interval";
  /** Enable compression (managed at the connection level but carries some performance overhead). */
  public static final String USE_COMPRESSION = "ibus.connection.sonic.useCompression";
  /** Set to true to disable fifo order for durable subscriptions when not using shared subscriptions. */
  public static final String DISABLE_DURABLE_SUB_FIFO = "ibus.connection.sonic.durable.fifo.disable";
  /** Timeout value to automatically remove durable subscriptions in Sonic after time span (in minutes) beyond last durable consumer disconnect. */
  public static final String DURABLE_SUB_TIMEOUT = "ibus.connection.sonic.durable.timeout";

  /** File transfer client fragment size. */
  public static final String FILE_FRAGMENT_SIZE = "ibus.connection.sonic.file.transfer.size";
  /** File transfer client window size. */
  public static final String FILE_WINDOW_SIZE = "ibus.connection.sonic.file.transfer.window";

  /*****************************************
   * Legacy support for older versions of the bus
   ****************************************/

  /** Legacy bus directory URL. */
  public static final String LEGACY_BUS_DIRECTORY_LOCATION = "com.ixravio.edc.conn.busDirLoc";
  /** Legacy connection URL. */
  public static final String LEGACY_CONNECTION_LOCATION = "com.ixravio.edc.conn.conLocation";
  /** Legacy admin object setting. */
  public static final String LEGACY_USE_ADMIN_OBJECTS = "com.ixravio.edc.conn.useAdminObj";
  /** Legacy, synchronous local messaging config parameter. */
  public static final String LEGACY_CLIENT_PERSIST_ENABLE = "com.ixravio.edc.conn.useClientPersist";
  /** Legacy, synchronous local messaging config parameter. */
  public static final String LEGACY_CLIENT_PERSIST_LOC = "com.ixravio.edc.conn.clientPersistLoc";
  /** Legacy, synchronous local messaging config parameter. */
  public static final String LEGACY_CLIENT_PERSIST_SIZE = "com.ixravio.edc.conn.clientPersistSize";
  /** Legacy reconnection parameter. */
  public static final String LEGACY_RECONNECT_TIMEOUT = "com.ixravio.edc.conn.reconnectTimeout";

  /**
   * Contains the i18n map for this connection type
   */
  private static final I18N I18N = I18NFactory.createI18N(SonicConfig.class);

  /** Creates a config object for loading Sonic {@link IBusDirectory} and {@link IBusConnection} properties. */
  public SonicConfig()
  {
    // The connection class, directory class and the three type names are passed to the loader
    // exactly as given.
    super(SonicIBusConnection.class, SonicIBusDirectory.class, "JMS", "SONIC", "SONIC_MQ");
  }

  /** Determines if URLs with the "TCP://" prefix should be associated with these config properties. */
  protected boolean urlMatches(String url)
  {
    return url.toUpperCase(Locale.ENGLISH).startsWith("TCP://");
  }

  /**
   * If no URL is provided in the config properties, lookup an appropriate URL using SRV records in DNS per the specific
   * environment and available broker using {@link SonicUtils#lookupUrlFromDns(String)}.
   */
  protected String lookupUrl(ConnectionConfig config)
  {
    // The environment is logged and passed through unchanged. Whatever SonicUtils returns,
    // including an empty result, is handed back as the URL.
    I18N.trace("Looking up DNS SRV records for environment {0} via Dnsjava", config.getEnvironment());
    return SonicUtils.lookupUrlFromDns(config.getEnvironment());
  }

  /**
   * Copies each legacy key onto its current key. Every pair has a distinct target key, so the
   * calls do not depend on one another and their order can change.
   */
  public void loadProperties(ConnectionConfig config)
  {
    // The target key here and the three persist keys below are literal strings, not constants of
    // this class, so renaming them must be done by hand.
    loadLegacyProperty(config, LEGACY_BUS_DIRECTORY_LOCATION, "ibus.connection.endpoint.url");
    loadLegacyProperty(config, LEGACY_CONNECTION_LOCATION, MESSAGE_BROKER_URL);
    loadLegacyProperty(config, LEGACY_USE_ADMIN_OBJECTS, ADMINISTERED_OBJECTS_ENABLED);
    loadLegacyProperty(config, LEGACY_CLIENT_PERSIST_ENABLE, "ibus.connection.persist.enable");
    loadLegacyProperty(config, LEGACY_CLIENT_PERSIST_LOC, "ibus.connection.persist.path");
    loadLegacyProperty(config, LEGACY_CLIENT_PERSIST_SIZE, "ibus.connection.persist.size");
    loadLegacyProperty(config, LEGACY_RECONNECT_TIMEOUT, RECONNECT_TIMEOUT);
  }
}

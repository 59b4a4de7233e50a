package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.serialize.impl.RawBytesSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.careaware.ibus.dns.DnsLookup;
import com.ixravio.careaware.ibus.dns.SrvConnectionRecord;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.management.ObjectName;
import javax.naming.Context;

import progress.message.jclient.channel.RecoverableFileChannel;

/**
 * Utility methods for use by Sonic JMS classes.
 * 
 */
public class SonicUtils {
    /** Used to identify XML encoding for JMS property. */
    public static final String COMPAT_XML = "ENCODING_XML";

    /** Used to identify Srv3 encoding for JMS property. */
    public static final String COMPAT_SRV = "ENCODING_SRV3";

    /** 
     * Pre-formatted Srv3 error reply.
     */
    private static final byte[] SRV3_ERROR_REPLY = { 9,1,12,115,116,97,116,117,115,95,98,108,111,99,107,9,4,6,115,116,97,116,
        117,115,2,4,100,101,115,99,33,4,99,111,100,101,3,5,99,108,97,115,115,33,9,1,0,0,
        0,39,9,4,0,0,0,33,2,0,1,1,22,69,114,114,111,114,32,104,97,110,100,108,105,110,
        103,32,114,101,113,117,101,115,116,3,0,0,0,1,33 };

    /** Translations. */
    private static final I18N I18N = I18NFactory.createI18N(SonicUtils.class);

    /** SRV DNS lookup names. */
    private static final String DNS_LOOKUP_PREFIX = "_ixravio_edc_qcf_";
    private static final String DNS_LOOKUP_SUFFIX = "._tcp";

    /**
     * Private constructor for utility class.
     */
    private SonicUtils() {
    }

    /**
     * Converts a {@link IBusPayload} instance into JMS message.
     * 
     * @param session
     *            JMS session to use, not <code>null</code>.
     * @param message
     *            {@link IBusPayload} to convert into a JMS message, not <code>null</code>.
     * @return JMS message properly encoded, not <code>null</code>.
     * @throws JMSException
     *             if an error occurs.
     */
    public static Message createJMSMessage(Session session, IBusPayload message)
            throws JMSException {
        // Only failed replies without an IBUS_CONNECTION_VERSION property get their payload
        // replaced. A missing property reads as "", so a reply with any non-empty version is sent
        // with its own payload.
        if ((message instanceof IBusReply)
                && message.getProperty("IBUS_CONNECTION_VERSION", "").isEmpty() && ((IBusReply) message).isFailure()) {
            // failed reply without a connection version: replace payload with a formatted error reply
            final String reqEncoding = message.getProperty("IBUS_REQUEST_ENCODING");
            // The format follows the request's IBUS_REQUEST_ENCODING. A null encoding is treated
            // as XML. Any other value leaves the failed reply unchanged.
            if (COMPAT_SRV.equals(reqEncoding)) {
                // generate dummy srv3 format reply with an error code
                final byte[] payload = RawBytesSerializer.INSTANCE.copy(SRV3_ERROR_REPLY); // copy to avoid chance of shared state
                // The builder starts from the existing reply, so only the payload and its encoding
                // change.
                message = new IBusReply.Builder((IBusReply) message).payload(payload, COMPAT_SRV).build();
            } else if ((reqEncoding == null) || COMPAT_XML.equals(reqEncoding)) {
                // generate dummy xml format reply with an error code
                final StringBuilder buf = new StringBuilder();
                buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                buf.append("<Reply>");
                buf.append("<Status>");
                buf.append("<Code>1</Code>");
                buf.append("<Description>");
                // '&' must be escaped first; escaping it after '<' would turn "&lt;" into
                // "&amp;lt;". A null failure message becomes the text "null" through
                // String.valueOf.
                buf.append(String.valueOf(message.getProperty(IBusReply.FAILURE_MESSAGE))
                        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                buf.append("</Description>");
                buf.append("<TransactionStatus>1</TransactionStatus>");
                buf.append("<PayloadClass></PayloadClass>");
                buf.append("</Status>");
                buf.append("</Reply>");
                final byte[] payload = RawStringSerializer.getBytes(buf.toString());
                message = new IBusReply.Builder((IBusReply) message)
                        .payload(payload, COMPAT_XML).build();
            }
        }

        Message jmsMessage;
        // XML and RAW_STRING payloads go out as TextMessage and everything else as BytesMessage.
        // On receipt, updateBuilder reports every TextMessage as COMPAT_XML and every BytesMessage
        // as COMPAT_SRV.
        if (COMPAT_XML.equals(message.getEncoding()) || IBusPayload.RAW_STRING.equals(message.getEncoding())) {
            jmsMessage = session.createTextMessage(RawStringSerializer.getString(message.getBytes()));
        } else {
            jmsMessage = session.createBytesMessage();
            // With null bytes the BytesMessage is sent with an empty body.
            if (message.getBytes() != null) {
                ((BytesMessage) jmsMessage).writeBytes(message.getBytes());
            }
        }

        for (Map.Entry<String, String> entry : message.getProperties().entrySet()) {
            // JMS property names must follow Java identifier rules, so '.' is sent as '$'.
            // updateBuilder and getMessageProperty map '$' back to '.', so a key that already
            // contains '$' comes back with '.' instead.
            jmsMessage.setStringProperty(entry.getKey().replace(".", "$"), entry.getValue());
        }

        return jmsMessage;
    }

    /**
     * Updates the given builder using the given JMS message as the source.
     * 
     * @param builder
     *            Builder to update, not <code>null</code>.
     * @param message
     *            JMS to update into builder, not <code>null</code>.
     * @throws JMSException
     *             if an error occurs.
     */
    public static void updateBuilder(final IBusPayload.Builder<?> builder, Message message) throws JMSException {
        byte[] bytes;
        if (message instanceof BytesMessage) {
            BytesMessage bytesMessage = (BytesMessage) message;
            // The whole body is read in one call, sized from getBodyLength.
            bytes = new byte[(int) bytesMessage.getBodyLength()];
            bytesMessage.readBytes(bytes, (int) bytesMessage.getBodyLength());
            builder.payload(bytes, COMPAT_SRV);
        } else if (message instanceof TextMessage) {
            bytes = RawStringSerializer.getBytes(((TextMessage) message).getText());
            builder.payload(bytes, COMPAT_XML);
        } else {
            // Only bytes and text bodies are supported; any other message type, or null, is
            // rejected before properties are read.
            throw new JMSException(I18N.translate("error.unsupportedEncoding", "Unsupported encoding {0}", (message != null ? message.getClass().getName() : "null")));
        }

        // Properties with null or empty values are not copied, so a property set to "" does not
        // survive the round trip. A property that fails to read is traced and skipped, and the
        // rest are still copied.
        Enumeration<?> propNames = message.getPropertyNames();
        while (propNames.hasMoreElements()) {
            String key = (String) propNames.nextElement();
            try {
                String value = message.getStringProperty(key);
                if ((value != null) && (value.length() > 0)) {
                    builder.property(key.replace("$", "."), value);
                }
            } catch (Exception excp) {
                I18N.trace("Error occurred getting message property: {0}", excp, key);
            }
        }
        
        // If the JMS timestamp cannot be read, IBUS_SEND_TS is still set, with the value "0".
        long timestamp = 0;
        try {
            timestamp = message.getJMSTimestamp();
        } catch (Exception e) {
            I18N.error("error.getMsgProp", "Error occurred reading required JMS message property", e);
        }
        builder.property("IBUS_SEND_TS", String.valueOf(timestamp));
                    
        // JMSXDeliveryCount is optional in JMS. If it cannot be read, the redelivered flag gives 2
        // or 1, and if that also fails the count stays at 1.
        int attempts = 1;
        try {
            attempts = message.getIntProperty("JMSXDeliveryCount");
        } catch (Exception e) {
            I18N.error("error.getMsgProp", "Error occurred reading required JMS message property", e);
            try {
                attempts = message.getJMSRedelivered() ? 2 : 1;
            } catch (Exception e1) {
                I18N.error("error.getMsgProp", "Error occurred reading required JMS message property", e1);
            }
        }
        builder.property("IBUS_DELIVERY_COUNT", String.valueOf(attempts));
    }

    /**
     * Gets the property's value or null if not found.
     * 
     * @param msg
     *            Message, not <code>null</code>.
     * @param key
     *            Key, not <code>null</code>.
     * @return Property's value or null if not found.
     */
    public static String getMessageProperty(final Message msg, final String key) {
        try {
            // Uses the same '.' to '$' mapping as createJMSMessage. An empty value and a read
            // error both return null, just like a missing property.
            String value = msg.getStringProperty(key.replace(".", "$"));
            if ((value != null) && (value.length() > 0)) {
                return value;
            }
        } catch (Exception excp) {
            I18N.trace("Error occurred getting message property: {0}", excp, key);
        }

        return null;
    }

    /**
     * Closes the given objects, logging any errors.
     * 
     * @param objs
     *            Objects to close, not <code>null</code>.
     */
    public static void close(Object... objs) {
        // Close errors are logged here; closeNoLog only traces them.
        closeSilently(true, objs);
    }

    /**
     * Closes the given objects silently (errors only traced).
     * 
     * @param objs
     *            Objects to close, not <code>null</code>.
     */
    public static void closeNoLog(Object... objs) {
        closeSilently(false, objs);
    }

    /**
     * Closes the given objects without propagating errors.
     * 
     * @param shouldLog
     *            Indicates if errors should be logged instead of traced
     * @param objs
     *            Objects to close, not <code>null</code>.
     */
    private static void closeSilently(final boolean shouldLog, Object... objs) {
        // Null entries are skipped. Each object is closed in its own try, so one failure does not
        // stop the remaining objects from being closed.
        for (Object obj : objs) {
            if (obj != null) {
                try {
                    if (obj instanceof MessageProducer) {
                        ((MessageProducer) obj).close();
                    } else if (obj instanceof MessageConsumer) {
                        ((MessageConsumer) obj).close();
                    } else if (obj instanceof Session) {
                        ((Session) obj).close();
                    } else if (obj instanceof Connection) {
                        ((Connection) obj).close();
                    } else if (obj instanceof RecoverableFileChannel) {
                        ((RecoverableFileChannel) obj).close();
                    } else if (obj instanceof javax.naming.Context) {
                        ((javax.naming.Context) obj).close();
                    } else if (obj instanceof JMSConnectorClient) {
                        ((JMSConnectorClient) obj).disconnect();
                    } else if (obj instanceof DirectoryServiceProxy) {
                        ((DirectoryServiceProxy) obj).close();
                    } else if (obj instanceof SonicFSFileSystem) {
                        ((SonicFSFileSystem) obj).close();
                    } else if (shouldLog) {
                        // Types not handled above are passed to IBusUtils with the same
                        // log-or-trace choice.
                        IBusUtils.close(obj);
                    } else {
                        IBusUtils.closeNoLog(obj);
                    }
                } catch (Exception excp) {
                    if (shouldLog) {
                        I18N.log("log.closeError", "Error closing {0}", excp, obj.toString());
                    } else {
                        I18N.trace("Error closing {0}", excp, obj.toString());
                    }
                }
            }
        }
    }

    /**
     * Attempts to delete the given temporary queue, ignoring any errors.
     * 
     * @param queue
     *            Queue to delete, may be <code>null</code>.
     */
    public static void deleteTempQueue(final TemporaryQueue queue) {
        try {
            if (queue != null) {
                queue.delete();
            }
        } catch (Exception excp) {
            // Errors are only traced, so callers can use this during cleanup without handling
            // exceptions.
            I18N.trace("Error deleting temp queue.", excp);
        }
    }

    /**
     * Attempts to cancel the given RecoverableFileChannel, ignoring any errors.
     * 
     * @param queue
     *            RecoverableFileChannel to cancel, may be <code>null</code>.
     */
    public static void cancelRfc(RecoverableFileChannel queue) {
        try {
            if (queue != null) {
                queue.cancel();
            }
        } catch (Exception excp) {
            I18N.trace("Error canceling recoverable file channel", excp);
        }
    }

    /**
     * Looks up (based on DNS SRV records) the MB URLs for the given environment.
     * 
     * @param environment
     *            iBus environment name, not <code>null</code>.
     * @return String representation of URLs split by ',', or <code>null</code> where no URLs exist.
     */
    public static String lookupUrlFromDns(final String environment) {
        // The SRV name is prefix + base environment + suffix; for a base environment "prod" the
        // lookup is "_ixravio_edc_qcf_prod._tcp". No records gives null rather than an empty
        // string.
        List<SrvConnectionRecord> recs = DnsLookup.lookupSrvRecords(DNS_LOOKUP_PREFIX + EnvironmentDetails.getBaseEnvironment(environment) + DNS_LOOKUP_SUFFIX);
        if (recs.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (SrvConnectionRecord rec : recs) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            if (!rec.getHost().contains("://")) {
                sb.append("tcp://");
            }

            sb.append(rec.getHost()).append(":").append(rec.getPort());
        }

        return sb.toString();
    }

    /**
     * Gets the Broker URL to connect to.
     * 
     * @param environment
     *            Environment to connect to, not <code>null</code>.
     * @return String representation of endpoints formatted for direct usage by Sonic.
     * @throws IBusConnectionException
     *             if URL is empty.
     */
    public static String getBusDirUrl(final String environment) throws IBusConnectionException {
        String url = ConnectionConfig.get(environment).endpoint().getUrl();
        // An empty configured URL is reported as a connection error instead of being handed to the
        // client.
        if (url.isEmpty()) {
            throw new IBusConnectionException(I18N.translate(
                    "error.noConnectionUrl", "No connection URL was configured for {0}", environment));
        }

        return url;
    }

    /////
    // Sonic method to obtain connection config and query for values.

    /**
     * Gets the username configured.
     * 
     * @param environment
     *            Environment to connect to, not <code>null</code>.
     * @return Username or empty string if not found.
     */
    public static String getUsername(final String environment) {
        return ConnectionConfig.get(environment).endpoint().getUsername("");
    }

    /**
     * Gets the password configured.
     * 
     * @param environment
     *            Environment to connect to, not <code>null</code>.
     * @return Password or empty string if not found.
     */
    public static String getPassword(final String environment) {
        return ConnectionConfig.get(environment).endpoint().getPassword("");
    }

    /**
     * Calculates the Sonic domain name based on the environment we are connecting to.
     * 
     * @param environment
     *            Environment that we are connecting to, not <code>null</code>.
     * @return String representation of domain name.
     */
    public static String getDomainName(final String environment) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale. A base environment
        // "dev" gives "DIDOMAIN_DEV".
        return "DIDOMAIN_" + EnvironmentDetails.getBaseEnvironment(environment).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Establishes connection environment for directory service.
     * 
     * @param env
     *            Environment to connect to.
     * @return Properties for directory service connection.
     * @throws IBusConnectionException
     *             if an error occurs.
     */
    public static Hashtable<String, String> getDirectoryServiceEnv(final String env) throws IBusConnectionException {
        return getDirectoryServiceEnv(env, getBusDirUrl(env));
    }

    /**
     * Establishes connection environment for directory service.
     * 
     * @param env
     *            Environment to connect to, not <code>null</code>.
     * @param busDirURL
     *            URL for connecting to directory, not <code>null</code>.
     * @return Properties for directory service connection.
     */
    public static Hashtable<String, String> getDirectoryServiceEnv(final String env, final String busDirURL) {
        Hashtable<String, String> jndiProps = new Hashtable<>();
        jndiProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.bradetec.jndi.mfcontext.MFContextFactory");
        jndiProps.put(Context.PROVIDER_URL, busDirURL);
        jndiProps.put("com.bradetec.jndi.mfcontext.domain", getDomainName(env));
        // Connect and socket timeouts come from the environment's configuration, converted to
        // milliseconds and passed as strings.
        jndiProps.put("com.bradetec.jndi.mfcontext.connectTimeout", String.valueOf(ConnectionConfig.get(env).getConnectTimeout(TimeUnit.MILLISECONDS)));
        jndiProps.put("com.bradetec.jndi.mfcontext.socketConnectTimeout", String.valueOf(ConnectionConfig.get(env).getSocketTimeout(TimeUnit.MILLISECONDS)));
        // The request timeout (40000 ms) and idle timeout (60000 ms) are fixed and do not follow
        // the configuration.
        jndiProps.put("com.bradetec.jndi.mfcontext.requestTimeout", "40000");
        jndiProps.put("com.bradetec.jndi.mfcontext.idleTimeout", "60000");
        jndiProps.put(Context.SECURITY_PRINCIPAL, getUsername(env));
        jndiProps.put(Context.SECURITY_CREDENTIALS, getPassword(env));

        return jndiProps;
    }

    /**
     * Establishes the low level JMS connection to DSBroker.
     * 
     * @param environment
     *            Environment to connect to, not <code>null</code>.
     * @return a connected JMSConnectorClient
     * @throws IBusConnectionException
     *             if connection cannot be established.
     */
    public static JMSConnectorClient getJmsConnectorClient(final String environment) throws IBusConnectionException {
        return getJmsConnectorClient(environment, getBusDirUrl(environment));
    }

    /**
     * Establishes the low level JMS connection to DSBroker.
     * 
     * @param environment
     *            Environment to connect to, not <code>null</code>.
     * @param busDirURL
     *            URL for connecting to directory, not <code>null</code>.
     * @return a connected JMSConnectorClient
     * @throws IBusConnectionException
     *             if connection cannot be established.
     */
    public static JMSConnectorClient getJmsConnectorClient(final String environment, final String busDirURL) throws IBusConnectionException {
        Hashtable<String, String> jmsConnEnv = new Hashtable<>();
        jmsConnEnv.put("ConnectionURLs", busDirURL);
        jmsConnEnv.put("DefaultUser", getUsername(environment));
        jmsConnEnv.put("DefaultPassword", getPassword(environment));
        JMSConnectorAddress connAddr = new JMSConnectorAddress(jmsConnEnv);

        JMSConnectorClient jmsConnClient = new JMSConnectorClient();
        jmsConnClient.setFailWhenDisconnected(true);
        jmsConnClient.setNotificationSubscriptionTimeout(30L);
        jmsConnClient.setSocketConnectTimeout(ConnectionConfig.get(environment).getSocketTimeout(TimeUnit.MILLISECONDS));
        jmsConnClient.setConnectTimeout(ConnectionConfig.get(environment).getConnectTimeout(TimeUnit.MILLISECONDS));
        // connect can return without a connection, so isConnected is checked before the client is
        // returned.
        jmsConnClient.connect(connAddr, ConnectionConfig.get(environment).getConnectTimeout(TimeUnit.MILLISECONDS));
        if (!jmsConnClient.isConnected()) {
            throw new IBusConnectionException(I18N.translate("error.connectClient", "Failed to connect JMSConnectorClient to DSBroker."));
        }

        return jmsConnClient;
    }

    /**
     * Fixes up the connection id to remove any invalid characters for an id.
     * 
     * @param conId
     *            ConId to clean often, this can be <code>null</code>.
     * @return String representation of input param with invalid chars removed.
     */
    public static String fixupConId(final String conId) {
        // Null becomes "" so callers always get a non-null id.
        if (conId == null) {
            return "";
        }

        // '#', '$', '*', '.', '/' and '|' become spaces and ':' becomes '-'; "a.b:c" gives "a
        // b-c". fixupClientId replaces '%' where this method replaces '/'.
        String retVal = conId.replace('#', ' ');
        retVal = retVal.replace('$', ' ');
        retVal = retVal.replace('*', ' ');
        retVal = retVal.replace('.', ' ');
        retVal = retVal.replace('/', ' ');
        retVal = retVal.replace('|', ' ');

        return retVal.replace(':', '-');
    }

    /**
     * Fixes up the client id to remove any invalid characters for an id.
     * 
     * @param clientId
     *            Client id to clean, this can be <code>null</code>.
     * @return String representation of input param with invalid chars removed.
     */
    public static String fixupClientId(final String clientId) {
        if (clientId == null) {
            return "";
        }

        // Same mapping as fixupConId except that '%' is replaced instead of '/'.
        String retVal = clientId.replace('#', ' ');
        retVal = retVal.replace('$', ' ');
        retVal = retVal.replace('*', ' ');
        retVal = retVal.replace('.', ' ');
        retVal = retVal.replace('%', ' ');
        retVal = retVal.replace('|', ' ');

        return retVal.replace(':', '-');
    }

    /**
     * Attempts clean up for a temp queue.
     * 
     * @param environment
     *            Environment, not <code>null</code>.
     * @param tmpQueueName
     *            Temp queue's name, not <code>null</code>.
     * @throws IBusConnectionException
     *             if an error occurs.
     */
    public static void cleanupTempQueue(final String environment, final String tmpQueueName) throws IBusConnectionException {
        JMSConnectorClient jmsConnClient = null;

        try {
            // The connector client is opened once and shared by every broker proxy below; the
            // finally block closes it, including after the early return.
            jmsConnClient = getJmsConnectorClient(environment);

            // Assume that temp queue is on a pri or sec broker
            List<String> brkrs = new ArrayList<>(5);
            String envKey = EnvironmentDetails.getBaseEnvironment(environment).toUpperCase(Locale.ENGLISH);
            String domainName = getDomainName(environment);

            // Each name is "<domain>.DI<ENV><n>[_Backup]:ID=<broker id>"; for base environment
            // "dev" the first is "DIDOMAIN_DEV.DIDEV1:ID=DIBrokerP1". Brokers are searched in list
            // order: primary 1, its backup, primary 2, its backup.
            brkrs.add(domainName + ".DI" + envKey + "1:ID=DIBrokerP1");
            brkrs.add(domainName + ".DI" + envKey + "1_Backup:ID=DIBrokerP1_BU");
            brkrs.add(domainName + ".DI" + envKey + "2:ID=DIBrokerP2");
            brkrs.add(domainName + ".DI" + envKey + "2_Backup:ID=DIBrokerP2_BU");
            // A broker named after the local host is added only when the primary endpoint is
            // "LOCAL".
            if ("LOCAL".equals(EnvironmentDetails.getPrimaryEndpoint(environment))) {
                final String hostName = IBusUtils.getHostName();
                brkrs.add(domainName + "." + hostName + "Broker:ID=" + hostName);
            }

            // Iterator through brokers attempting to connect and find temp queue.
            for (String s_broker : brkrs) {
                // Each broker is tried on its own, so a broker that cannot be reached only moves
                // the search to the next one. ProxyRuntimeException is only traced; other errors
                // are logged.
                try {
                    IBrokerProxy broker = MQProxyFactory.createBrokerProxy(
                            jmsConnClient, new ObjectName(s_broker));
                    List<IQueueData> queueNames = broker.getQueues("");
                    if (queueNames != null) {
                        for (IQueueData queueData : queueNames) {
                            // A match requires the broker's queue name to be a substring of
                            // tmpQueueName. The first match ends the whole search, and its
                            // messages are removed.
                            if (queueData.isTemporaryQueue() && tmpQueueName.contains(queueData.getQueueName())) {
                                List<String> lst = new ArrayList<>();
                                lst.add(queueData.getQueueName());
                                broker.deleteQueueMessages(lst);
                                return;
                            }
                        }
                    }
                } catch (ProxyRuntimeException excp) {
                    I18N.trace("Durable subscription cleanup caught exception connecting to {0}", excp, s_broker);
                } catch (Exception excp) {
                    I18N.log("error.tempQCleanupConnect", "Temp Queue cleanup caught exception connecting to {0}", 
                            excp, s_broker);
                }
            }
        } catch (Exception excp) {
            // Failures outside the per-broker loop, including failure to connect the client, are
            // wrapped with the queue name. If no broker holds a matching queue, the method returns
            // without error.
            throw new IBusConnectionException(I18N.translate("error.cleanupTempQ", "Error cleaning up temp queue: {0}", tmpQueueName), excp);
        } finally {
            closeNoLog(jmsConnClient);
        }
    }
}

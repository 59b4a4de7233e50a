package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.connection.impl.ConnectionConfigLoader;
import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Settings of one iBus environment, read from <code>&lt;dir&gt;/&lt;environment&gt;.properties</code>, where
 * <code>&lt;dir&gt;</code> is the system property <code>ibus.config.dir</code> (default <code>config</code>) and
 * the environment name is escaped with {@link EnvironmentDetails#fileEscape(String)}. A missing file means no
 * settings. The {@link ConnectionConfigLoader} chosen for the environment may add settings from legacy keys and
 * look up the endpoint URL when none is set.
 */
public final class ConnectionConfig {
    /** System property naming the settings directory. */
    private static final String CONFIG_DIR_PROPERTY = "ibus.config.dir";

    private static final I18N I18N = I18NFactory.createI18N(ConnectionConfig.class);
    private static final Map<String, ConnectionConfig> CONFIGS = new HashMap<>();

    private final String env;
    private final Map<String, String> settings = new HashMap<>();
    private final Endpoint endpoint = new Endpoint();
    private final Request request = new Request();
    private final Advanced advanced = new Advanced();
    private final ClientPersistence clientPersistence = new ClientPersistence();
    private final ConnectionConfigLoader loader;

    private ConnectionConfig(final String env) {
        this.env = env;
        readSettings();
        this.loader = ConnectionConfigLoader.configure(this);
    }

    /**
     * Gets the settings of an environment, read once and then cached.
     *
     * @param env
     *            environment name, not <code>null</code>.
     * @return settings of the environment, not <code>null</code>.
     */
    public static ConnectionConfig get(final String env) {
        synchronized (CONFIGS) {
            ConnectionConfig config = CONFIGS.get(env);
            if (config == null) {
                config = new ConnectionConfig(env);
                CONFIGS.put(env, config);
            }
            return config;
        }
    }

    /**
     * @return the environment these settings are for.
     */
    public String getEnvironment() {
        return env;
    }

    /**
     * @param defaultValue
     *            value used when <code>ibus.connection.clientId</code> is not set.
     * @return client id of connections to the environment.
     */
    public String getClientId(final String defaultValue) {
        return advanced.get("ibus.connection.clientId", defaultValue);
    }

    /**
     * @param unit
     *            unit of the result.
     * @return connect timeout, <code>ibus.connection.timeout.connect.millis</code> (default 30000 ms).
     */
    public long getConnectTimeout(final TimeUnit unit) {
        return unit.convert(advanced.get("ibus.connection.timeout.connect.millis", 30000L), TimeUnit.MILLISECONDS);
    }

    /**
     * @param unit
     *            unit of the result.
     * @return socket connect timeout, <code>ibus.connection.timeout.socket.millis</code> (default 15000 ms).
     */
    public long getSocketTimeout(final TimeUnit unit) {
        return unit.convert(advanced.get("ibus.connection.timeout.socket.millis", 15000L), TimeUnit.MILLISECONDS);
    }

    /**
     * @param unit
     *            unit of the result.
     * @return time to wait for a reply, <code>ibus.connection.request.timeout.millis</code> (default 30000 ms).
     */
    public long getRequestTimeout(final TimeUnit unit) {
        return unit.convert(advanced.get("ibus.connection.request.timeout.millis", 30000L), TimeUnit.MILLISECONDS);
    }

    /**
     * @return tenant of the connection, <code>ibus.connection.tenant</code> (default "").
     */
    public String getTenant() {
        return advanced.get("ibus.connection.tenant", "");
    }

    /**
     * @return number of sessions delivering to subscribers, <code>ibus.connection.delivery.pool.size</code>
     *         (default 1).
     */
    public int getDeliveryPoolSize() {
        return advanced.get("ibus.connection.delivery.pool.size", 1);
    }

    /**
     * @return settings of the endpoint connected to.
     */
    public Endpoint endpoint() {
        return endpoint;
    }

    /**
     * @return settings of the pools of request sessions.
     */
    public Request request() {
        return request;
    }

    /**
     * @return access to every setting by key.
     */
    public Advanced advanced() {
        return advanced;
    }

    /**
     * @return settings of the client-side persistence of published messages.
     */
    public ClientPersistence clientPersistence() {
        return clientPersistence;
    }

    /**
     * @return the connection class of the environment's connection type.
     * @throws IllegalStateException
     *             when no connection type is installed.
     */
    public Class<?> getConnectionClass() {
        return requireLoader().getConnectionClass();
    }

    /**
     * @return the directory class of the environment's connection type.
     * @throws IllegalStateException
     *             when no connection type is installed.
     */
    public Class<?> getDirectoryClass() {
        return requireLoader().getDirectoryClass();
    }

    /**
     * Sets a setting that is not set yet. Only the {@link ConnectionConfigLoader} calls this, while the settings are
     * loaded (legacy keys, looked-up URL).
     *
     * @param key
     *            setting key, not <code>null</code>.
     * @param value
     *            value to set, not <code>null</code>.
     * @return <code>true</code> when the value was set, <code>false</code> when the key already had a value.
     */
    public boolean putIfAbsent(final String key, final String value) {
        if (advanced.get(key, "").isEmpty()) {
            settings.put(key, value.trim());
            return true;
        }
        return false;
    }

    private ConnectionConfigLoader requireLoader() {
        if (loader == null) {
            throw new IllegalStateException(I18N.translate("error.noConnectionType",
                    "No connection type configured for environment {0}", env));
        }
        return loader;
    }

    private void readSettings() {
        File file = new File(System.getProperty(CONFIG_DIR_PROPERTY, "config"),
                EnvironmentDetails.fileEscape(env) + ".properties");
        if (!file.isFile()) {
            I18N.trace("No iBus settings file {0} for environment {1}", file.getAbsolutePath(), env);
            return;
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath());
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            I18N.error("error.readConfig", "Error reading iBus settings file {0}", e, file.getAbsolutePath());
            return;
        }
        for (String key : props.stringPropertyNames()) {
            settings.put(key, props.getProperty(key).trim());
        }
        I18N.log("log.readConfig", "Read iBus settings for environment {0} from {1}", env, file.getAbsolutePath());
    }

    /**
     * Settings of the endpoint connected to.
     */
    public final class Endpoint {
        private Endpoint() {
        }

        /**
         * @return endpoint URL, <code>ibus.connection.endpoint.url</code>, else the URL looked up when the
         *         settings were loaded, else "".
         */
        public String getUrl() {
            return advanced.get("ibus.connection.endpoint.url", "");
        }

        /**
         * @param defaultValue
         *            value used when <code>ibus.connection.endpoint.username</code> is not set.
         * @return user name.
         */
        public String getUsername(final String defaultValue) {
            return advanced.get("ibus.connection.endpoint.username", defaultValue);
        }

        /**
         * @param defaultValue
         *            value used when <code>ibus.connection.endpoint.password</code> is not set.
         * @return password.
         */
        public String getPassword(final String defaultValue) {
            return advanced.get("ibus.connection.endpoint.password", defaultValue);
        }
    }

    /**
     * Settings of the pools of request sessions.
     */
    public final class Request {
        private Request() {
        }

        /**
         * @return maximum sessions per pool, <code>ibus.connection.request.pool.size</code> (default 10).
         */
        public int getPoolSize() {
            return advanced.get("ibus.connection.request.pool.size", 10);
        }

        /**
         * @param unit
         *            unit of the result.
         * @return idle time after which a pooled session expires,
         *         <code>ibus.connection.request.pool.expire.millis</code> (default 300000 ms).
         */
        public long getPoolExpireTime(final TimeUnit unit) {
            return unit.convert(advanced.get("ibus.connection.request.pool.expire.millis", 300000L),
                    TimeUnit.MILLISECONDS);
        }

        /**
         * @param unit
         *            unit of the result.
         * @return interval between clean-ups of expired sessions,
         *         <code>ibus.connection.request.pool.cleanup.millis</code> (default 60000 ms).
         */
        public long getPoolCleanupInterval(final TimeUnit unit) {
            return unit.convert(advanced.get("ibus.connection.request.pool.cleanup.millis", 60000L),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Every setting by key; a value that is missing, empty or not of the default's type gives the default.
     */
    public final class Advanced {
        private Advanced() {
        }

        /**
         * @param key
         *            setting key.
         * @return the value, <code>null</code> when not set.
         */
        public String get(final String key) {
            return settings.get(key);
        }

        /**
         * @param key
         *            setting key.
         * @param defaultValue
         *            value used when the key is not set.
         * @return the value.
         */
        public String get(final String key, final String defaultValue) {
            String value = settings.get(key);
            return (value == null) || value.isEmpty() ? defaultValue : value;
        }

        /**
         * @param key
         *            setting key.
         * @param defaultValue
         *            value used when the key is not set or not an integer.
         * @return the value.
         */
        public int get(final String key, final int defaultValue) {
            long value = get(key, (long) defaultValue);
            return (value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE) ? defaultValue : (int) value;
        }

        /**
         * @param key
         *            setting key.
         * @param defaultValue
         *            value used when the key is not set or not an integer.
         * @return the value.
         */
        public long get(final String key, final long defaultValue) {
            String value = get(key, "");
            if (value.isEmpty()) {
                return defaultValue;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                I18N.log("log.badNumber", "Setting {0}={1} of environment {2} is not a number, using {3}", key, value,
                        env, String.valueOf(defaultValue));
                return defaultValue;
            }
        }

        /**
         * @param key
         *            setting key.
         * @param defaultValue
         *            value used when the key is not set.
         * @return the value: <code>true</code> when set to "true" (ignoring case), else <code>false</code>.
         */
        public boolean get(final String key, final boolean defaultValue) {
            String value = get(key, "");
            return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
        }
    }

    /**
     * Settings of the client-side persistence of published messages.
     */
    public final class ClientPersistence {
        private ClientPersistence() {
        }

        /**
         * @return <code>ibus.connection.persist.enable</code> (default <code>false</code>).
         */
        public boolean isEnabled() {
            return advanced.get("ibus.connection.persist.enable", false);
        }

        /**
         * @return directory of the persisted messages, <code>ibus.connection.persist.path</code> (default
         *         <code>ibus-persist</code> in <code>java.io.tmpdir</code>).
         */
        public String getFilePath() {
            return advanced.get("ibus.connection.persist.path",
                    new File(System.getProperty("java.io.tmpdir"), "ibus-persist").getPath());
        }

        /**
         * Gets the maximum size of the persisted messages: <code>ibus.connection.persist.size</code> in MB (default
         * 1024), but no more than the usable space of the disk holding the given location.
         *
         * @param location
         *            where the messages are kept, not <code>null</code>; it need not exist yet.
         * @return maximum size in kilobytes.
         */
        public long getMaxSize(final File location) {
            long maxKb = advanced.get("ibus.connection.persist.size", 1024L) * 1024;
            File dir = location.getAbsoluteFile();
            while ((dir != null) && !dir.exists()) {
                dir = dir.getParentFile();
            }
            long usableKb = dir == null ? 0 : dir.getUsableSpace() / 1024;
            return usableKb > 0 ? Math.min(maxKb, usableKb) : maxKb;
        }
    }
}

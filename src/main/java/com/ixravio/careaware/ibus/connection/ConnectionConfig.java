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
    private static final I18N I18N = I18NFactory.createI18N(ConnectionConfig.class);
    private static final Map<String, ConnectionConfig> CONFIGS = new HashMap<>();

    private final String env;
    private final Map<String, String> settings = new HashMap<>();
    private final Endpoint endpoint = new Endpoint();
    private final Request request = new Request();
    private final Advanced advanced = new Advanced();
    private final ClientPersistence clientPersistence = new ClientPersistence();
    private final ConnectionConfigLoader loader;

    private ConnectionConfig(String env) {
        this.env = env;
        readSettings();
        this.loader = ConnectionConfigLoader.configure(this);
    }

    /** Gets the settings of an environment, read once and then cached. */
    public static ConnectionConfig get(String env) {
        synchronized (CONFIGS) {
            ConnectionConfig config = CONFIGS.get(env);
            if (config == null) {
                config = new ConnectionConfig(env);
                CONFIGS.put(env, config);
            }
            return config;
        }
    }

    /** The environment these settings are for. */
    public String getEnvironment() {
        return env;
    }

    /** Client id of connections to the environment, <code>ibus.connection.clientId</code>. */
    public String getClientId(String defaultValue) {
        return advanced.get("ibus.connection.clientId", defaultValue);
    }

    /** Connect timeout, <code>ibus.connection.timeout.connect.millis</code> (default 30000 ms). */
    public long getConnectTimeout(TimeUnit unit) {
        return millis("ibus.connection.timeout.connect.millis", 30000L, unit);
    }

    /** Socket connect timeout, <code>ibus.connection.timeout.socket.millis</code> (default 15000 ms). */
    public long getSocketTimeout(TimeUnit unit) {
        return millis("ibus.connection.timeout.socket.millis", 15000L, unit);
    }

    /** Time to wait for a reply, <code>ibus.connection.request.timeout.millis</code> (default 30000 ms). */
    public long getRequestTimeout(TimeUnit unit) {
        return millis("ibus.connection.request.timeout.millis", 30000L, unit);
    }

    /** Tenant of the connection, <code>ibus.connection.tenant</code> (default ""). */
    public String getTenant() {
        return advanced.get("ibus.connection.tenant", "");
    }

    /** Number of sessions delivering to subscribers, <code>ibus.connection.delivery.pool.size</code> (default 1). */
    public int getDeliveryPoolSize() {
        return advanced.get("ibus.connection.delivery.pool.size", 1);
    }

    /** Settings of the endpoint connected to. */
    public Endpoint endpoint() {
        return endpoint;
    }

    /** Settings of the pools of request sessions. */
    public Request request() {
        return request;
    }

    /** Access to every setting by key. */
    public Advanced advanced() {
        return advanced;
    }

    /** Settings of the client-side persistence of published messages. */
    public ClientPersistence clientPersistence() {
        return clientPersistence;
    }

    /** The connection class of the environment's connection type; IllegalStateException when none is installed. */
    public Class<?> getConnectionClass() {
        return requireLoader().getConnectionClass();
    }

    /** The directory class of the environment's connection type; IllegalStateException when none is installed. */
    public Class<?> getDirectoryClass() {
        return requireLoader().getDirectoryClass();
    }

    /**
     * Sets a setting that is not set yet, returning whether it did; only the {@link ConnectionConfigLoader} calls
     * this, while the settings load (legacy keys, looked-up URL).
     */
    public boolean putIfAbsent(String key, String value) {
        if (advanced.get(key, "").isEmpty()) {
            settings.put(key, value.trim());
            return true;
        }
        return false;
    }

    private long millis(String key, long defaultMillis, TimeUnit unit) {
        return unit.convert(advanced.get(key, defaultMillis), TimeUnit.MILLISECONDS);
    }

    private ConnectionConfigLoader requireLoader() {
        if (loader == null) {
            throw new IllegalStateException(I18N.translate("error.noConnectionType",
                    "No connection type configured for environment {0}", env));
        }
        return loader;
    }

    private void readSettings() {
        File file = new File(System.getProperty("ibus.config.dir", "config"),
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

    /** Settings of the endpoint connected to. */
    public final class Endpoint {
        private Endpoint() {
        }

        /** Endpoint URL, <code>ibus.connection.endpoint.url</code>, else the URL looked up at loading, else "". */
        public String getUrl() {
            return advanced.get("ibus.connection.endpoint.url", "");
        }

        /** User name, <code>ibus.connection.endpoint.username</code>. */
        public String getUsername(String defaultValue) {
            return advanced.get("ibus.connection.endpoint.username", defaultValue);
        }

        /** Password, <code>ibus.connection.endpoint.password</code>. */
        public String getPassword(String defaultValue) {
            return advanced.get("ibus.connection.endpoint.password", defaultValue);
        }
    }

    /** Settings of the pools of request sessions. */
    public final class Request {
        private Request() {
        }

        /** Maximum sessions per pool, <code>ibus.connection.request.pool.size</code> (default 10). */
        public int getPoolSize() {
            return advanced.get("ibus.connection.request.pool.size", 10);
        }

        /** Idle time before a session expires, <code>ibus.connection.request.pool.expire.millis</code> (300000). */
        public long getPoolExpireTime(TimeUnit unit) {
            return millis("ibus.connection.request.pool.expire.millis", 300000L, unit);
        }

        /** Interval of expired session clean-ups, <code>ibus.connection.request.pool.cleanup.millis</code> (60000). */
        public long getPoolCleanupInterval(TimeUnit unit) {
            return millis("ibus.connection.request.pool.cleanup.millis", 60000L, unit);
        }
    }

    /** Every setting by key; a value that is missing, empty or not of the default's type gives the default. */
    public final class Advanced {
        private Advanced() {
        }

        /** The value, null when not set. */
        public String get(String key) {
            return settings.get(key);
        }

        /** The value, or the default when not set. */
        public String get(String key, String defaultValue) {
            String value = settings.get(key);
            return value == null || value.isEmpty() ? defaultValue : value;
        }

        /** The value, or the default when not set or not an int. */
        public int get(String key, int defaultValue) {
            long value = get(key, (long) defaultValue);
            return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? defaultValue : (int) value;
        }

        /** The value, or the default when not set or not an integer. */
        public long get(String key, long defaultValue) {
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

        /** The value (true when set to "true", ignoring case), or the default when not set. */
        public boolean get(String key, boolean defaultValue) {
            String value = get(key, "");
            return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
        }
    }

    /** Settings of the client-side persistence of published messages. */
    public final class ClientPersistence {
        private ClientPersistence() {
        }

        /** <code>ibus.connection.persist.enable</code> (default false). */
        public boolean isEnabled() {
            return advanced.get("ibus.connection.persist.enable", false);
        }

        /** Directory of persisted messages, <code>ibus.connection.persist.path</code> (default tmpdir/ibus-persist). */
        public String getFilePath() {
            return advanced.get("ibus.connection.persist.path",
                    new File(System.getProperty("java.io.tmpdir"), "ibus-persist").getPath());
        }

        /**
         * Maximum size in KB of the persisted messages: <code>ibus.connection.persist.size</code> in MB (default
         * 1024), but no more than the usable space of the disk holding the location (which need not exist yet).
         */
        public long getMaxSize(File location) {
            long maxKb = advanced.get("ibus.connection.persist.size", 1024L) * 1024;
            File dir = location.getAbsoluteFile();
            while (dir != null && !dir.exists()) {
                dir = dir.getParentFile();
            }
            long usableKb = dir == null ? 0 : dir.getUsableSpace() / 1024;
            return usableKb > 0 ? Math.min(maxKb, usableKb) : maxKb;
        }
    }
}

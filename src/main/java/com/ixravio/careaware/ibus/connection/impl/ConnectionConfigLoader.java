package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Describes one connection type: its connection and directory classes, the names it is configured by
 * (<code>ibus.connection.type</code>), the URLs it serves, and how it completes an environment's settings (legacy
 * keys, URL look-up). Implementations are found with {@link ServiceLoader} (file
 * <code>META-INF/services/com.ixravio.careaware.ibus.connection.impl.ConnectionConfigLoader</code>) and need a
 * public no-argument constructor.
 */
public abstract class ConnectionConfigLoader {
    private static final I18N I18N = I18NFactory.createI18N(ConnectionConfigLoader.class);

    private final Class<?> connectionClass;
    private final Class<?> directoryClass;
    private final List<String> types;

    /** A type selected by the given values of <code>ibus.connection.type</code> (case is ignored). */
    protected ConnectionConfigLoader(Class<?> connectionClass, Class<?> directoryClass, String... types) {
        this.connectionClass = connectionClass;
        this.directoryClass = directoryClass;
        this.types = Arrays.asList(types);
    }

    /**
     * Chooses the loader of an environment's settings while {@link ConnectionConfig} loads them, or null when none
     * is installed: the installed loader whose types contain <code>ibus.connection.type</code> (ignoring case), else
     * the one whose {@link #urlMatches(String)} accepts <code>ibus.connection.endpoint.url</code>, else the first.
     * The loader then adds its settings ({@link #loadProperties(ConnectionConfig)}) and, when there is still no
     * endpoint URL, looks one up ({@link #lookupUrl(ConnectionConfig)}).
     */
    public static ConnectionConfigLoader configure(ConnectionConfig config) {
        List<ConnectionConfigLoader> loaders = new ArrayList<>();
        ServiceLoader.load(ConnectionConfigLoader.class, ConnectionConfigLoader.class.getClassLoader())
                .forEach(loaders::add);
        String type = config.advanced().get("ibus.connection.type", "");
        String url = config.advanced().get("ibus.connection.endpoint.url", "");
        ConnectionConfigLoader chosen = loaders.stream()
                .filter(l -> l.types.stream().anyMatch(type::equalsIgnoreCase)).findFirst()
                .orElse(loaders.stream().filter(l -> !url.isEmpty() && l.urlMatches(url)).findFirst()
                        .orElse(loaders.isEmpty() ? null : loaders.get(0)));
        if (chosen == null) {
            I18N.log("log.noLoader", "No connection type is installed for environment {0}", config.getEnvironment());
            return null;
        }
        chosen.loadProperties(config);
        if (config.endpoint().getUrl().isEmpty()) {
            String foundUrl = chosen.lookupUrl(config);
            if (foundUrl != null && !foundUrl.isEmpty()) {
                config.putIfAbsent("ibus.connection.endpoint.url", foundUrl);
            }
        }
        return chosen;
    }

    /** The connection class of this type. */
    public Class<?> getConnectionClass() {
        return connectionClass;
    }

    /** The directory class of this type. */
    public Class<?> getDirectoryClass() {
        return directoryClass;
    }

    /** Whether this type serves the given (non-empty) endpoint URL; used when no type is configured. */
    protected boolean urlMatches(String url) {
        return false;
    }

    /** Looks up the endpoint URL of an environment whose settings give none, or null. */
    protected String lookupUrl(ConnectionConfig config) {
        return null;
    }

    /** Adds settings of this type while an environment's settings load, e.g. legacy ones; none unless overridden. */
    public void loadProperties(ConnectionConfig config) {
        I18N.trace("No extra settings for connection type {0} in environment {1}", types, config.getEnvironment());
    }

    /** Copies the value of a legacy key to its new key when the legacy key is set and the new key is not. */
    protected void loadLegacyProperty(ConnectionConfig config, String legacyKey, String newKey) {
        String value = config.advanced().get(legacyKey, "");
        if (!value.isEmpty() && config.putIfAbsent(newKey, value)) {
            I18N.trace("Using legacy setting {0} as {1} for environment {2}", legacyKey, newKey,
                    config.getEnvironment());
        }
    }
}

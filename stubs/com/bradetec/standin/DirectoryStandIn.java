/* Stand-in for the SonicMQ client (not the real product): the Directory Service, kept in memory inside
 * the JVM and reached by URL; it holds a JNDI tree and a Sonic FS per Sonic domain. */
package com.bradetec.standin;

import com.bradetec.mf.common.MFRuntimeException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A service at one {@code host:port}; its data survives stop and start. */
public final class DirectoryStandIn {
    private static final Map<String, DirectoryStandIn> SERVICES = new ConcurrentHashMap<>();

    private final String address;
    private final Map<String, DirectoryNode> jndiRoots = new ConcurrentHashMap<>();
    private final Map<String, DirectoryNode> fsRoots = new ConcurrentHashMap<>();
    private volatile boolean running;

    private DirectoryStandIn(String address) {
        this.address = address;
    }

    /** Starts the service at a URL ({@code tcp://host:port}), keeping its data. */
    public static void start(String url) {
        SERVICES.computeIfAbsent(address(url), DirectoryStandIn::new).running = true;
    }

    /** Stops the service at a URL: requests fail until it starts again. */
    public static void stop(String url) {
        DirectoryStandIn service = SERVICES.get(address(url));
        if (service != null) {
            service.running = false;
        }
    }

    /** The first running service of a comma-separated URL list. */
    public static DirectoryStandIn connect(String urls) {
        for (String url : urls == null ? new String[0] : urls.split(",")) {
            DirectoryStandIn service = SERVICES.get(address(url));
            if (service != null && service.running) {
                return service;
            }
        }
        throw new MFRuntimeException("Connection refused: no Directory Service is running at " + urls);
    }

    public boolean isRunning() {
        return running;
    }

    /** The root of a domain's JNDI tree; lock it while working on it. */
    public DirectoryNode jndiRoot(String domain) {
        return root(jndiRoots, domain);
    }

    /** The root of a domain's Sonic FS; lock it while working on it. */
    public DirectoryNode fsRoot(String domain) {
        return root(fsRoots, domain);
    }

    private DirectoryNode root(Map<String, DirectoryNode> roots, String domain) {
        if (!running) {
            throw new MFRuntimeException("The Directory Service at " + address + " is not reachable");
        }
        return roots.computeIfAbsent(domain, d -> new DirectoryNode());
    }

    /** The lower-case {@code host:port} of a URL. */
    private static String address(String url) {
        return url.trim().replaceFirst("^.*?://", "").replaceFirst("/.*", "").toLowerCase(Locale.ENGLISH);
    }
}

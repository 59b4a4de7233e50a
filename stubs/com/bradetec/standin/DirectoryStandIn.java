/* Stand-in for the SonicMQ client (not the real product): the Directory Service, kept in memory inside
 * the JVM and reached by URL; it holds a JNDI tree and a Sonic FS per Sonic domain. */
package com.bradetec.standin;

import com.bradetec.mf.common.MFRuntimeException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A Directory Service answering at one address ({@code host:port}). Its data survives {@link #stop(String)}
 * and {@link #start(String)}; while it is stopped every request fails with {@link MFRuntimeException}.
 */
public final class DirectoryStandIn {
    private static final Map<String, DirectoryStandIn> SERVICES = new HashMap<>();

    private final String address;
    private final Map<String, DirectoryNode> jndiRoots = new HashMap<>();
    private final Map<String, DirectoryNode> fsRoots = new HashMap<>();
    private volatile boolean running;

    private DirectoryStandIn(final String address) {
        this.address = address;
    }

    /**
     * Starts (or starts again, keeping its data) the Directory Service reached at this URL.
     *
     * @param url URL such as {@code tcp://localhost:2506} (scheme optional, host:port matched ignoring case)
     */
    public static void start(final String url) {
        synchronized (SERVICES) {
            SERVICES.computeIfAbsent(address(url), DirectoryStandIn::new).running = true;
        }
    }

    /**
     * Stops the Directory Service reached at this URL: requests fail until it is started again.
     *
     * @param url URL of the service
     */
    public static void stop(final String url) {
        synchronized (SERVICES) {
            final DirectoryStandIn service = SERVICES.get(address(url));
            if (service != null) {
                service.running = false;
            }
        }
    }

    /**
     * Finds the first running service of a URL list ({@code tcp://a:1,tcp://b:2}).
     *
     * @param urls comma-separated URLs
     * @return the service
     * @throws MFRuntimeException when no service runs at any of the URLs
     */
    public static DirectoryStandIn connect(final String urls) {
        if (urls != null) {
            synchronized (SERVICES) {
                for (String url : urls.split(",")) {
                    final DirectoryStandIn service = SERVICES.get(address(url));
                    if (service != null && service.running) {
                        return service;
                    }
                }
            }
        }
        throw new MFRuntimeException("Connection refused: no Directory Service is running at " + urls);
    }

    /**
     * @return the {@code host:port} this service answers at
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return whether the service is running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @param domain Sonic domain name
     * @return the root of the domain's JNDI tree (lock it while working on the tree)
     * @throws MFRuntimeException when the service is stopped
     */
    public DirectoryNode jndiRoot(final String domain) {
        return root(jndiRoots, domain);
    }

    /**
     * @param domain Sonic domain name
     * @return the root of the domain's Sonic FS (lock it while working on the tree)
     * @throws MFRuntimeException when the service is stopped
     */
    public DirectoryNode fsRoot(final String domain) {
        return root(fsRoots, domain);
    }

    private synchronized DirectoryNode root(final Map<String, DirectoryNode> roots, final String domain) {
        if (!running) {
            throw new MFRuntimeException("The Directory Service at " + address + " is not reachable");
        }
        return roots.computeIfAbsent(domain, d -> new DirectoryNode());
    }

    private static String address(final String url) {
        String address = url == null ? "" : url.trim();
        final int scheme = address.indexOf("://");
        if (scheme >= 0) {
            address = address.substring(scheme + 3);
        }
        final int end = address.indexOf('/');
        return (end >= 0 ? address.substring(0, end) : address).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return "DirectoryStandIn[" + address + (running ? ", running]" : ", stopped]");
    }
}

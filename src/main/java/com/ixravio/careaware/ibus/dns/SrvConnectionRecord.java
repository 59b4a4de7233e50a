package com.ixravio.careaware.ibus.dns;

/**
 * A server found in a DNS SRV record.
 */
public final class SrvConnectionRecord {
    private final String host;
    private final int port;
    private final int priority;
    private final int weight;

    /**
     * @param host
     *            target host name, a trailing '.' is removed; not <code>null</code>.
     * @param port
     *            target port.
     * @param priority
     *            record priority, lower is preferred.
     * @param weight
     *            record weight, higher is preferred among records of the same priority.
     */
    public SrvConnectionRecord(final String host, final int port, final int priority, final int weight) {
        this.host = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }

    /**
     * @return target host name without a trailing '.'.
     */
    public String getHost() {
        return host;
    }

    /**
     * @return target port.
     */
    public int getPort() {
        return port;
    }

    int getPriority() {
        return priority;
    }

    int getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return host + ":" + port + " (priority " + priority + ", weight " + weight + ")";
    }
}

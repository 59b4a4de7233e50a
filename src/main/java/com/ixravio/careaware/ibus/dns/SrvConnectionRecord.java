package com.ixravio.careaware.ibus.dns;

/**
 * A server found in a DNS SRV record.
 */
public final class SrvConnectionRecord {
    private final String host;
    private final int port;
    private final int priority;
    private final int weight;

    /** A record whose host loses a trailing '.'; lower priority and, within it, higher weight are preferred. */
    public SrvConnectionRecord(String host, int port, int priority, int weight) {
        this.host = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }

    /** Target host name without a trailing '.'. */
    public String getHost() {
        return host;
    }

    /** Target port. */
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

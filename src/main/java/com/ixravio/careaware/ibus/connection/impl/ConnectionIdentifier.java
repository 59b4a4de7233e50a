/*
 * Builds a colon-joined identifier of environment, local host name, process id and instance
 * number, formatted on the first toString and then cached.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies one connection of this process: environment, host, process and a counter.
 */
public class ConnectionIdentifier {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    protected final String env;
    /**
     * Each instance takes the next value of the shared counter, so identifiers made in one process
     * differ.
     */
    private final int number = COUNTER.incrementAndGet();
    private volatile String fullId;

    public ConnectionIdentifier(String env) {
        this.env = env;
    }

    /** Formats the identifier. */
    protected String formatFullId() {
        // For example, env dev on host h1, pid 42, third instance gives dev:h1:42:3.
        return env + ":" + IBusUtils.getHostName() + ":" + ProcessHandle.current().pid() + ":" + number;
    }

    @Override
    public String toString() {
        if (fullId == null) {
            fullId = formatFullId();
        }
        return fullId;
    }
}

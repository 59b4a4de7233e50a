package com.ixravio.careaware.ibus.connection.state;

/**
 * State of a bus connection.
 */
public enum ConnectionState {
    /** Connected to the bus. */
    CONNECTED,
    /** The connection was lost and is being established again. */
    RECONNECTING,
    /** The connection was lost and is not being established again. */
    DROPPED,
    /** Disconnected on request, or never connected. */
    DISCONNECTED,
    /** The state cannot be determined. */
    UNKNOWN
}

package com.ixravio.careaware.ibus.connection.message;

/**
 * Creates message builders.
 */
public final class IBusMessageFactory {
    private IBusMessageFactory() {
    }

    /** A new factory. */
    public static IBusMessageFactory newFactory() {
        return new IBusMessageFactory();
    }

    /**
     * A builder of a message on the channel.
     *
     * @param payload null, a String or a byte array
     */
    public IBusMessage.Builder newBuilder(String channel, Object payload) {
        return new IBusMessage.Builder(channel, payload);
    }
}

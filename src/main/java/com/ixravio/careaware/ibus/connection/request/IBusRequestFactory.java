package com.ixravio.careaware.ibus.connection.request;

/**
 * Creates builders of requests to one channel.
 */
public final class IBusRequestFactory {
    private final String channel;

    private IBusRequestFactory(String channel) {
        this.channel = channel;
    }

    /** A new factory of requests to the channel. */
    public static IBusRequestFactory newFactory(String channel) {
        return new IBusRequestFactory(channel);
    }

    /**
     * A builder of a request for the transaction.
     *
     * @param payload null, a String or a byte array
     */
    public IBusRequest.Builder newBuilder(String transactionName, Object payload) {
        return new IBusRequest.Builder(channel, transactionName, payload);
    }
}

package com.ixravio.careaware.ibus.connection.request;

import com.ixravio.careaware.ibus.connection.impl.IBusPayload;

import java.io.File;

/**
 * A request sent to a channel's transaction, answered by one reply.
 */
public class IBusRequest extends IBusPayload {
    /** Default time to wait for the reply, in milliseconds. */
    public static final long DEFAULT_TIMEOUT = 30000L;

    private final String channel;
    private final File incomingFile;

    IBusRequest(Builder builder) {
        super(builder);
        this.channel = builder.channel;
        this.incomingFile = builder.incomingFile;
    }

    /** The channel the request is sent to. */
    public String getChannel() {
        return channel;
    }

    /** The transaction asked for. */
    public String getTransactionName() {
        return getProperty("TRANSACTION_NAME");
    }

    /** Time to wait for the reply, in milliseconds. */
    public long getTimeout() {
        return getProperty("IBUS_TIMEOUT", DEFAULT_TIMEOUT);
    }

    /** Whether the reply is a file, saved into {@link #getIncomingFile()}. */
    public boolean isFileTransfer() {
        return incomingFile != null;
    }

    /** Where a file reply is saved, or null. */
    public File getIncomingFile() {
        return incomingFile;
    }

    @Override
    public String toString() {
        return "IBusRequest[" + channel + "]" + getProperties();
    }

    /**
     * Builder of requests, see {@link IBusRequestFactory#newBuilder(String, Object)}.
     */
    public static class Builder extends IBusPayload.Builder<Builder> {
        private String channel;
        private File incomingFile;

        Builder(String channel, String transactionName, Object payload) {
            super(payload);
            this.channel = channel;
            transactionName(transactionName);
        }

        /** Starts from a copy of the request. */
        public Builder(IBusRequest request) {
            super(request);
            this.channel = request.channel;
            this.incomingFile = request.incomingFile;
        }

        /** Sends the request to this channel. */
        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        /** Asks for this transaction. */
        public Builder transactionName(String transactionName) {
            return property("TRANSACTION_NAME", transactionName);
        }

        /** Time to wait for the reply, in milliseconds. */
        public Builder timeout(long millis) {
            return property("IBUS_TIMEOUT", String.valueOf(millis));
        }

        /** Asks for a file reply, saved into this file. */
        public Builder incomingFile(File file) {
            this.incomingFile = file;
            return this;
        }

        @Override
        public IBusRequest build() {
            return new IBusRequest(this);
        }
    }
}

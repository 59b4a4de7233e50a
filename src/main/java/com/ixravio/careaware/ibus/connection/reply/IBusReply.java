package com.ixravio.careaware.ibus.connection.reply;

import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;

import java.io.File;

/**
 * The reply to an {@link IBusRequest}.
 */
public class IBusReply extends IBusPayload {
    /** Property holding the failure message of a failed request. */
    public static final String FAILURE_MESSAGE = "IBUS_REQUEST_FAILURE_MSG";

    private final IBusRequest request;
    private final File outgoingFile;

    IBusReply(Builder builder) {
        super(builder);
        this.request = builder.request;
        this.outgoingFile = builder.outgoingFile;
    }

    /** The request answered. */
    public IBusRequest getRequest() {
        return request;
    }

    /** Whether the request failed; the failure message is the property {@link #FAILURE_MESSAGE}. */
    public boolean isFailure() {
        return getProperty(FAILURE_MESSAGE) != null;
    }

    /** The file sent as the reply, or null. */
    public File getOutgoingFile() {
        return outgoingFile;
    }

    /**
     * Builder of replies, see {@link IBusReplyFactory}.
     */
    public static class Builder extends IBusPayload.Builder<Builder> {
        private final IBusRequest request;
        private File outgoingFile;

        Builder(IBusRequest request, Object payload) {
            super(payload);
            this.request = request;
            if (request != null) {
                property("IBUS_REQUEST_ENCODING", request.getEncoding());
                property("IBUS_CONNECTION_VERSION", request.getProperty("IBUS_CONNECTION_VERSION"));
            }
        }

        /** Starts from a copy of the reply. */
        public Builder(IBusReply reply) {
            super(reply);
            this.request = reply.request;
            this.outgoingFile = reply.outgoingFile;
        }

        /** Sends this file as the reply. */
        public Builder outgoingFile(File file) {
            this.outgoingFile = file;
            return this;
        }

        @Override
        public IBusReply build() {
            return new IBusReply(this);
        }
    }
}

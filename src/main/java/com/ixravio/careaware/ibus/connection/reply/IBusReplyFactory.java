package com.ixravio.careaware.ibus.connection.reply;

import com.ixravio.careaware.ibus.connection.request.IBusRequest;

/**
 * Creates replies.
 */
public final class IBusReplyFactory {
    private IBusReplyFactory() {
    }

    /** A new factory. */
    public static IBusReplyFactory newFactory() {
        return new IBusReplyFactory();
    }

    /**
     * A builder of the reply to the request.
     *
     * @param payload null, a String or a byte array
     */
    public IBusReply.Builder newBuilder(IBusRequest request, Object payload) {
        return new IBusReply.Builder(request, payload);
    }

    /** A failure reply to the request (which may be null when it could not be read), telling the error. */
    public IBusReply newErrorReply(IBusRequest request, Throwable error) {
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        return newBuilder(request, null).property(IBusReply.FAILURE_MESSAGE, message).build();
    }
}

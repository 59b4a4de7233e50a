package com.ixravio.careaware.ibus.connection.exception;

import java.io.Serializable;

/**
 * What the bus does with a message or request whose handler failed.
 */
public abstract class FailureAction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Deliver the message again. */
    public static class RedeliverAction extends FailureAction {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
            return "RedeliverAction";
        }
    }

    /** Forward the request to another channel and transaction. */
    public static class ForwardAction extends FailureAction {
        private static final long serialVersionUID = 1L;

        private final String channel;
        private final String transaction;

        public ForwardAction(String channel, String transaction) {
            this.channel = channel;
            this.transaction = transaction;
        }

        /** Channel to forward to. */
        public String getChannel() {
            return channel;
        }

        /** Transaction name to forward to. */
        public String getTransaction() {
            return transaction;
        }

        @Override
        public String toString() {
            return "ForwardAction[" + channel + ":" + transaction + "]";
        }
    }
}

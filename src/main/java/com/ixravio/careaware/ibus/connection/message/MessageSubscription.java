/*
 * Subscribes a MessageHandler to one or more channels through the common subscription base, whose
 * getHandler result is cast back to MessageHandler for callers.
 */
package com.ixravio.careaware.ibus.connection.message;

import com.ixravio.careaware.ibus.connection.impl.AbstractSubscription;

/**
 * A message handler subscribed to channels.
 */
public class MessageSubscription extends AbstractSubscription {
    public MessageSubscription(MessageHandler handler, String... channels) {
        super(handler, channels);
    }

    @Override
    public MessageHandler getHandler() {
        return (MessageHandler) super.getHandler();
    }
}

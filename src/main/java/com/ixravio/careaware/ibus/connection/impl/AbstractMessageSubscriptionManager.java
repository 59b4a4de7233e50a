package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * Base of the message subscription managers.
 *
 * @param <P> the delivery pool type
 */
public abstract class AbstractMessageSubscriptionManager<P extends AbstractDeliveryPool>
        extends AbstractSubscriptionManager<MessageSubscription, MessageHandler, P, MessageSubscriptionManager>
        implements MessageSubscriptionManager {
    private static final I18N I18N = I18NFactory.createI18N(AbstractMessageSubscriptionManager.class);

    protected AbstractMessageSubscriptionManager(P pool) {
        super(pool);
    }

    /**
     * Hands a message to a handler.
     *
     * @return null when handled, else what to do with the message
     */
    public FailureAction handleMessage(MessageHandler handler, IBusMessage message) {
        FailureAction action = handler.onMessage(message);
        if (action != null) {
            I18N.trace("Handler {0} answered {1} for message {2}", handler, action, message);
        }
        return action;
    }
}

package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.RequestHandler;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * Base of the request subscription managers.
 *
 * @param <P> the delivery pool type
 */
public abstract class AbstractRequestSubscriptionManager<P extends AbstractDeliveryPool>
        extends AbstractSubscriptionManager<RequestSubscription, RequestHandler, P, RequestSubscriptionManager>
        implements RequestSubscriptionManager {
    private static final I18N I18N = I18NFactory.createI18N(AbstractRequestSubscriptionManager.class);

    protected AbstractRequestSubscriptionManager(P pool) {
        super(pool);
    }

    /**
     * Hands a request to a handler: its reply, or a failure reply when it throws.
     *
     * @throws IBusHandlerException when the handler asks for the request to be forwarded
     */
    public IBusReply handleRequest(RequestHandler handler, IBusRequest request) throws IBusHandlerException {
        try {
            return handler.onRequest(request);
        } catch (IBusHandlerException e) {
            throw e;
        } catch (Exception e) {
            I18N.error("error.handleRequest", "Request handler failed for transaction {0}:{1}", e,
                    request.getChannel(), request.getTransactionName());
            return IBusReplyFactory.newFactory().newErrorReply(request, e);
        }
    }
}

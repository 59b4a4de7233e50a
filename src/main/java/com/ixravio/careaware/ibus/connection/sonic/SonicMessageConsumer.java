/*
 * Receives published JMS messages for one message subscription, turns each into an IBusMessage and
 * passes it to the subscription manager, which dispatches it to the subscription's handler. The
 * channel is the topic name with everything up to and including the first "::" removed. When the
 * manager answers with a redelivery action, the consumer waits a delay chosen from the message's
 * delivery count and then throws SonicRedeliverException out of handleMessage.
 */
package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.sonic.SonicConsumerSessionPool.SonicConsumer;
import com.ixravio.careaware.ibus.connection.sonic.SonicConsumerSessionPool.SonicMessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.sonic.internal.SonicRedeliverException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import javax.jms.Message;
import javax.jms.Topic;

/**
 * Consumer proxy for message subscriptions.
 * 
 */
class SonicMessageConsumer extends SonicConsumer<MessageSubscription, SonicMessageSubscriptionManager> {
    private static final I18N I18N = I18NFactory.createI18N(SonicMessageConsumer.class);

    /**
     * Create a consumer for the given subscription.
     * 
     * @param sonicSessionPool
     *            - Session pool managing the JMS session.
     * @param manager
     *            - Subscription manager used by the consumer to dispatch messages.
     * @param subscription
     *            - Subscription for this consumer.
     * @throws IBusConnectionException
     *             if error occurs creating the JMS consumer for the subscription.
     */
    SonicMessageConsumer(SonicConsumerSessionPool sonicSessionPool, SonicMessageSubscriptionManager manager, MessageSubscription subscription) throws IBusConnectionException {
        // The qualified super call ties this consumer to the given pool instance, because
        // SonicConsumer is an inner class of SonicConsumerSessionPool.
        sonicSessionPool.super(manager, subscription);
    }

    @Override
    void handleMessage(Message jmsMsg) {
        // Starts empty so that a failed read, including a ClassCastException from a destination
        // that is not a Topic, is only logged and processing continues with an empty channel.
        String channel = "";
        try {
            channel = ((Topic) jmsMsg.getJMSDestination()).getTopicName();
        } catch (Exception e) {
            I18N.error("error.getMsgProp", "Error occurred reading required JMS message property", e);
        }

        I18N.trace("Published message received on channel {0}", channel);

        // remove the message domain prefix
        int index = channel.indexOf("::");
        // For a topic named "dom::A.B" the index is 3 and the channel becomes "A.B"; a name
        // without "::" is kept whole.
        if (index > -1) {
            channel = channel.substring(index + 2);
        }

        IBusMessage message;
        // Checked exceptions from building are wrapped in RuntimeException because handleMessage
        // declares none; runtime exceptions are rethrown unchanged.
        try {
            IBusMessage.Builder builder = IBusMessageFactory.newFactory().newBuilder(channel, null);
            SonicUtils.updateBuilder(builder, jmsMsg);
            message = builder.build();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        FailureAction action = manager.handleMessage(subscription.getHandler(), message);

        Thread.interrupted(); // clear any interrupt status
        if (action instanceof FailureAction.RedeliverAction) {
            // The delay handler is given the delivery count, so the wait can change from one
            // redelivery attempt to the next.
            IBusUtils.sleep(manager.getRedeliveryDelayHandler().getDelayMillis(message.getDeliveryCount()));
            throw new SonicRedeliverException(I18N.translate("error.redeliver", "Error delivering message to consumer {0}, will attempt re-deliver.", subscription.getHandler()));
        }
    }
}

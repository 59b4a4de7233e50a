package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.impl.CompletableFutureReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.Closeable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 * Wrapper to hold a {@code Session} and optional temporary {@code Queue} to use for producing
 * messages and requests to the server.
 * <p>
 * This class is not thread safe.
 * 
 */
class SonicProducerSession implements Closeable {
    private static final I18N I18N = I18NFactory.createI18N(SonicProducerSession.class);

    /**
     * JMS session used for producing messages; package-private so other classes in this package
     * can access it directly.
     */
    final Session session;

    /**
     * Temporary queue used by this session to receive replies. Lazy initialized on first request.
     */
    private TemporaryQueue tempQueue;

    /**
     * Session level consumer on the temp queue used to process replies. This is only set if the
     * connection is configured to not filter replies using the message selector strategy;
     * otherwise it is {@code null}.
     */
    private MessageConsumer consumer;

    /**
     * Create the session wrapper over a JMS {@code Session}. This class assumes ownership of the
     * session.
     * 
     * @param session
     *            - session to wrap.
     */
    SonicProducerSession(Session session) {
        this.session = session;
    }

    /**
     * Get the temporary queue used to receive replies for this session; create the queue if it is
     * not present.
     * 
     * @return queue, never {@code null}.
     * @throws JMSException
     *             if error occurs getting/creating the queue.
     */
    TemporaryQueue getTempQueue() throws JMSException {
        // Created once and reused by every consumer on this session until close() deletes it.
        if (tempQueue == null) {
            tempQueue = session.createTemporaryQueue();
        }

        return tempQueue;
    }

    /**
     * Create a consumer for replies on the temp queue configured properly for this connection.
     * <p>
     * If the connection is configured to use the selector strategy, a one time consumer is created.
     * If the strategy is not using selectors, a session level consumer is used. For correct
     * behavior, makes sure to only use the session level consumer from one thread at a time.
     * 
     * @param useSelector
     *            - {@code true} to use selector strategy; {@code false} to use listener strategy.
     * @param msgId
     *            - request message id to filter selector on. Ignored if not using selectors.
     * @return the configured consumer, never {@code null}.
     * @throws JMSException
     *             if error occurs creating the consumer.
     */
    MessageConsumer createConsumer(boolean useSelector, int msgId) throws JMSException {
        if (useSelector) {
            // A new consumer on each call, owned by the caller, which receives only the reply
            // whose EDC_MSG_ID equals msgId, e.g. msgId 42 gives the selector "<EDC_MSG_ID>=42".
            return session.createConsumer(getTempQueue(), SonicIBusConnection.EDC_MSG_ID + "=" + msgId);
        }
        // The shared consumer is created once and returned on every later call; close() closes it,
        // so it stays open across requests.
        if (consumer == null) {
            consumer = session.createConsumer(getTempQueue());
        }

        return consumer;
    }

    /**
     * Create a listener based consumer for asynchronous replies on the temp queue configured
     * properly for this connection. The incoming JMS reply message will be dispatched to the given
     * future.
     * <p>
     * If the connection is configured to use the selector strategy, a one-time-use message listener
     * is created; the consumer is closed once the future completes. If the strategy is not using
     * selectors, a message listener is set on the session level consumer; the same consumer is used
     * for all requests.
     * 
     * @param useSelector
     *            - {@code true} to use selector strategy; {@code false} to use listener strategy.
     * @param msgId
     *            - request message id to filter selector on. Ignored if not using selectors.
     * @param future
     *            - future to dispatch the reply message to when received.
     * @throws JMSException
     *             if error occurs creating the consumer.
     */
    void createAsyncConsumer(boolean useSelector, int msgId, final CompletableFutureReply<?> future) throws JMSException {
        if (useSelector) {
            // Each request gets its own filtered consumer, which is closed when the future
            // finishes.
            final MessageConsumer oneTimeUseConsumer = session.createConsumer(getTempQueue(), SonicIBusConnection.EDC_MSG_ID + "=" + msgId);
            future.thenFinally(new Runnable() {

                @Override
                public void run() {
                    SonicUtils.closeNoLog(oneTimeUseConsumer);
                }
            });

            oneTimeUseConsumer.setMessageListener(new ReplyMessageListener().setExpectedMessage(msgId, future));
        } else {
            // The listener is attached only when the shared consumer is created; later calls just
            // retarget it.
            if (consumer == null) {
                consumer = session.createConsumer(getTempQueue());
                consumer.setMessageListener(new ReplyMessageListener());
            }
            ((ReplyMessageListener) consumer.getMessageListener()).setExpectedMessage(msgId, future);
        }
    }

    /**
     * Close all JMS objects and clean up the temporary queue. All resources are closed quietly.
     * Safe to use from a finally block.
     */
    @Override
    public void close() {
        // The consumer is closed before the temp queue is deleted, because JMS refuses to delete a
        // temporary queue that still has receivers. The session is closed last since it owns both.
        SonicUtils.closeNoLog(consumer);
        SonicUtils.deleteTempQueue(tempQueue);
        SonicUtils.closeNoLog(session);
    }

    /**
     * Listener used to parse incoming JMS reply message and dispatch it to the future.
     * Comes with runtime penalty of having to checking msg id for correlation to future.
     * 
     */
    private static class ReplyMessageListener implements MessageListener {
        /**
         * Volatile because setExpectedMessage runs on the requesting thread while onMessage runs
         * on the JMS delivery thread.
         */
        private volatile int msgId;
        private volatile CompletableFutureReply<?> future;

        @Override
        public void onMessage(Message replyMessage) {
            try {
                // Replies carrying any other id never complete the future.
                if (replyMessage.getIntProperty(SonicIBusConnection.EDC_MSG_ID) != msgId) {
                    I18N.trace("Received reply {0} that did not match expected EDC_MSG_ID {1}. Discarding reply.", replyMessage.getIntProperty(SonicIBusConnection.EDC_MSG_ID), msgId);
                } else {
                    IBusReply.Builder builder = IBusReplyFactory.newFactory().newBuilder(future.getRequest(), null);
                    SonicUtils.updateBuilder(builder, replyMessage);
                    future.complete(builder.build());
                }
            } catch (Error e) {
                // Errors fail the future and are then rethrown. Any other throwable only fails the
                // future, so delivery continues.
                future.completeExceptionally(e);
                throw e;
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }

        /**
         * Set the expected message id and future to use on the listener.
         * 
         * @param msgId
         *            - message id to set on the listener.
         * @param future
         *            - future to set on the listener.
         * @return the listener, for convenience; never {@code null}.
         */
        ReplyMessageListener setExpectedMessage(int msgId, CompletableFutureReply<?> future) {
            this.msgId = msgId;
            this.future = future;
            return this;
        }
    }
}

/*
 * Receives JMS requests for one request subscription, builds an IBusRequest from each, runs it
 * through the subscription manager and sends the outcome on. There are three outcomes: the
 * handler's reply sent to the request's reply-to destination; the request retargeted to another
 * channel and transaction and published to that topic when the handler throws
 * IBusHandlerException; or an error reply when reading or handling fails. A reply carrying an
 * outgoing file, with a Queue as reply-to, is instead streamed through a recoverable file channel
 * on its own session, which RfcListener closes when the transfer ends. Producer sessions for
 * ordinary sends are borrowed from the connection's pool and checked back in a finally block.
 */
package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.impl.IBusPayload;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.sonic.SonicConsumerSessionPool.SonicConsumer;
import com.ixravio.careaware.ibus.connection.sonic.SonicConsumerSessionPool.SonicRequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import progress.message.jclient.Channel;
import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jclient.channel.RecoverableFileChannel;
import progress.message.jclient.channel.RecoverableFileChannelFactory;

/**
 * Consumer proxy for request subscriptions.
 * 
 */
class SonicRequestConsumer extends SonicConsumer<RequestSubscription, SonicRequestSubscriptionManager> {
    private static final I18N I18N = I18NFactory.createI18N(SonicRequestConsumer.class);
    // used to build error replies after an exception reading the incoming request message
    private static final IBusReplyFactory ERROR_REPLY_FACTORY = IBusReplyFactory.newFactory();

    /**
     * Connection taken from the session pool at construction; it supplies the pooled producer
     * sessions, new sessions for file transfers, configuration values and the reconnect check.
     */
    private final SonicIBusConnection sonicConn;

    /**
     * Create a consumer for the given subscription.
     * 
     * @param sessionPool
     *            - Session pool managing the JMS session.
     * @param manager
     *            - Subscription manager used by the consumer to dispatch requests.
     * @param subscription
     *            - Subscription for this consumer.
     * @throws IBusConnectionException
     *             if error occurs creating the JMS consumer for the subscription.
     */
    SonicRequestConsumer(SonicConsumerSessionPool sessionPool, SonicRequestSubscriptionManager manager, RequestSubscription subscription) throws IBusConnectionException {
        // The qualified super call binds this consumer to the given pool instance, since
        // SonicConsumer is an inner class of SonicConsumerSessionPool.
        sessionPool.super(manager, subscription);
        this.sonicConn = sessionPool.getConnection();
    }

    @Override
    void handleMessage(Message jmsMsg) {
        // read important header properties to display in error messages
        String channel = "";
        // Channel and transaction default to empty strings, so a failed property read is only
        // logged; both values still feed the request builder and every trace and error message
        // below.
        try {
            channel = ((Topic) jmsMsg.getJMSDestination()).getTopicName();
        } catch (Exception e) {
            I18N.error("error.getMsgProp", "Error occurred reading required JMS message property", e);
        }
        String transaction = "";
        try {
            transaction = jmsMsg.getStringProperty("TRANSACTION_NAME");
        } catch (Exception e) {
            I18N.error("error.getMsgProp", "Error occurred reading required JMS message property", e);
        }
        I18N.trace("Request received on channel {0} for transaction {1}", channel, transaction);

        IBusPayload result;
        IBusRequest request = null;
        FailureAction.ForwardAction forwardAction = null;

        // The request is built even if reading the message fails, so that an
        // error reply can refer to it.
        try {
            IBusRequest.Builder builder = IBusRequestFactory.newFactory(channel).newBuilder(transaction, null);
            try {
                SonicUtils.updateBuilder(builder, jmsMsg);
            } finally {
                // Hack to support File transfers
                if (channel.startsWith("BUS_FILE_TRANSFER_REQUEST.")) {
                    // Requests on channels starting with "BUS_FILE_TRANSFER_REQUEST." get the raw
                    // string encoding set after the JMS content has been copied into the builder.
                    builder.property(IBusPayload.ENCODING_PROPERTY, IBusPayload.RAW_STRING);
                }
                request = builder.build();
            }
            try {
                IBusReply reply = manager.handleRequest(subscription.getHandler(), request);
                // A file reply goes out as a file transfer only when the requester's reply-to is a
                // Queue; otherwise it is sent as an ordinary reply below. The early return skips
                // the pooled session and the normal send.
                if ((reply.getOutgoingFile() != null) && (jmsMsg.getJMSReplyTo() instanceof Queue)) {
                    performFileTransfer(reply, (Queue) jmsMsg.getJMSReplyTo());
                    I18N.trace("Done sending file reply for request {0}:{1}", channel, transaction);
                    return;
                }
                result = reply;
            } catch (IBusHandlerException e) {
                // The handler's failure action is cast to a forward action; the result is a copy
                // of the incoming request with only the channel and transaction replaced, and it
                // is sent onward instead of a reply.
                forwardAction = (FailureAction.ForwardAction) e.getFailureAction();
                result = new IBusRequest.Builder(request).channel(forwardAction.getChannel()).transactionName(forwardAction.getTransaction()).build();
            }
        } catch (Exception e) {
            I18N.error("error.readMsg", "Error occurred reading request message for transaction {0}:{1}", e, channel, transaction);
            // Any other failure, whether reading, building or from the handler, becomes an error
            // reply; request is still null here if creating the builder itself threw.
            result = ERROR_REPLY_FACTORY.newErrorReply(request, e);
        }

        // clear the interrupted flag before sending the reply
        Thread.interrupted();

        // Send reply back to requester, or forward the request
        MessageProducer sender = null;
        Destination replyDest = null; // promoted for recovery
        Message jmsReplyMsg = null; // promoted for recovery
        SonicProducerSession producerSession = null;
        try {
            // Waits at most 5 seconds for a pooled producer session; the finally block checks it
            // back in on every path out of this try, even when checkout failed and producerSession
            // is still null.
            producerSession = sonicConn.sessions.checkout(5, TimeUnit.SECONDS);
            // A reply goes to the requester's reply-to destination, while a forward is published
            // to a topic named after the forward channel.
            replyDest = (forwardAction == null) ? jmsMsg.getJMSReplyTo() : producerSession.session.createTopic(forwardAction.getChannel());

            sender = producerSession.session.createProducer(replyDest);

            jmsReplyMsg = SonicUtils.createJMSMessage(producerSession.session, result);
            try {
                // Copying EDC_MSG_ID lets the requester's selector or ReplyMessageListener match
                // this message to its request; if it cannot be read or set, the message is sent
                // without it and the failure is only traced.
                jmsReplyMsg.setIntProperty(SonicIBusConnection.EDC_MSG_ID, jmsMsg.getIntProperty(SonicIBusConnection.EDC_MSG_ID));
            } catch (Exception e) {
                I18N.trace("Error setting EDC_MSG_ID on reply message", e);
            }

            if (forwardAction == null) {
                // Replies expire after 20 * 1000 = 20000 ms; a forward instead keeps the request's
                // own time-to-live and passes on the original reply-to so the eventual handler
                // answers the first requester.
                sender.setTimeToLive(20 * 1000);
                I18N.trace("Attempting to send reply for request {0}:{1}", channel, transaction);
            } else {
                sender.setTimeToLive(result.getTimeToLive());
                jmsReplyMsg.setJMSReplyTo(jmsMsg.getJMSReplyTo());
                I18N.trace("Attempting to forward request to {0}:{1}", forwardAction.getChannel(), forwardAction.getTransaction());
            }
            sender.send(jmsReplyMsg);
            I18N.trace("Done sending reply for request {0}:{1}", channel, transaction);
        } catch (JMSException e) {
            // -16: flow control on the reply temp queue
            if ((IBusUtils.parseInt(e.getErrorCode(), 0) == -16) && (replyDest != null) && (sender != null)) {
                // Recovery treats the destination as the reply queue: it clears that queue through
                // the connection's environment, then resends the same message once with the 20
                // second time-to-live. A second failure is only logged.
                try {
                    String qName = ((Queue) replyDest).getQueueName();
                    I18N.log("log.tempQFlowControl", "A FlowControlException was encountered on reply temp queue {0}. Clearing queue and then resending reply.", qName);

                    SonicUtils.cleanupTempQueue(manager.getConnection().getEnvironment(), qName);
                    sender.setTimeToLive(20 * 1000);
                    sender.send(jmsReplyMsg);
                } catch (Exception e2) {
                    I18N.error("error.sendReply", "Failed to send a reply back to requester for transaction {0}:{1}", e2, channel, transaction);
                }
            } else {
                I18N.error("error.sendReply", "Failed to send a reply back to requester for transaction {0}:{1}", e, channel, transaction);
            }
            // Every JMSException, whether or not the resend worked, goes to the connection's
            // reconnect check; the finally block still runs after this return.
            sonicConn.checkForReconnect(e);
            return;
        } catch (Exception e) {
            // Failures other than JMSException are only logged and get no reconnect check.
            I18N.error("error.sendReply", "Failed to send a reply back to requester for transaction {0}:{1}", e, channel, transaction);
        } finally {
            SonicUtils.closeNoLog(sender);
            sonicConn.sessions.checkin(producerSession);
        }
    }

    /**
     * Sends the reply with its file attached through a recoverable file channel on a new
     * client-acknowledge session, using the request's timeout for both the producer and the
     * channel. On success nothing is closed here: the session, producer and channel stay open
     * until RfcListener sees the transfer end. On any failure they are cancelled and closed at
     * once, and an IBusConnectionException is thrown.
     */
    private void performFileTransfer(IBusReply reply, Queue queue) throws IBusConnectionException {
        // create session, and producer
        Session session = null;
        MessageProducer producer = null;
        try {
            session = sonicConn.createJMSSession(Session.CLIENT_ACKNOWLEDGE);
            // The producer is created without a destination; the reply queue is supplied at send
            // time.
            producer = session.createProducer(null);
            producer.setTimeToLive(reply.getRequest().getTimeout());
        } catch (JMSException e) {
            SonicUtils.closeNoLog(producer, session);
            throw new IBusConnectionException(I18N.translate("error.createSendQueue", "Error creating file request send queue"), e);
        }

        // create recoverable file channel
        RecoverableFileChannel rfc = null;
        File sendFile = reply.getOutgoingFile();
        try {
            rfc = RecoverableFileChannelFactory.createRecoverableFileChannel(sendFile);
            rfc.setTimeout(reply.getRequest().getTimeout());
            rfc.setChannelListener(new RfcListener(session, producer, sendFile.getAbsolutePath()));
            // When the advanced config does not set them, the fragment size is 512 * 1024 = 524288
            // and the window size is 3.
            rfc.setFragmentSize(sonicConn.getConfig().advanced().get(SonicConfig.FILE_FRAGMENT_SIZE, 512 * 1024));
            rfc.setWindowSize(sonicConn.getConfig().advanced().get(SonicConfig.FILE_WINDOW_SIZE, 3));

            Message jmsReplyMsg = SonicUtils.createJMSMessage(session, reply);
            ((progress.message.jclient.Message) jmsReplyMsg).setChannel(rfc);
            producer.send(queue, jmsReplyMsg);
        }
        catch (Exception e) {
            SonicUtils.cancelRfc(rfc);
            SonicUtils.closeNoLog(rfc, producer, session);
            throw new IBusConnectionException(I18N.translate("error.sendFile", "Error sending file {0}", sendFile), e);
        }
    }

    /**
     * Closes a file transfer's resources once it ends: on DONE or CANCELLED it closes the channel,
     * producer and session it was given; on the error statuses it cancels the channel first. Any
     * other status leaves everything open for later updates.
     */
    private static class RfcListener implements ChannelListener {
        private final Session session;
        private final MessageProducer producer;
        private final String filename;

        RfcListener(Session session, MessageProducer producer, String filename) {
            this.session = session;
            this.producer = producer;
            this.filename = filename;
        }

        @Override
        public void onChannelStatus(Channel channel, Exception ex) {
            try {
                ChannelStatus cs = channel.getChannelStatus();

                switch (cs.getStatus()) {
                case ChannelStatus.DONE:
                    SonicUtils.closeNoLog(channel, producer, session);
                    I18N.trace("Completed file transfer of {0}", filename);
                    break;
                case ChannelStatus.CANCELLED:
                    SonicUtils.closeNoLog(channel, producer, session);
                    I18N.trace("Cancelled file transfer of {0}", filename);
                    break;
                case ChannelStatus.FAILED: // error statuses
                case 5:
                case 7:
                case 8:
                case 9:
                    SonicUtils.cancelRfc((RecoverableFileChannel) channel);
                    SonicUtils.closeNoLog(channel, producer, session);
                    I18N.trace("Error during file transfer of {0}", filename);
                    break;
                default:
                    // other statuses are ignored
                    break;
                }
            }
            catch (Exception e) {
                // Failures while handling a status update are logged and not rethrown to the
                // channel.
                I18N.error("error.statusUpdate", "Error occurred during status update", e);
            }
        }

    }
}

package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusHandlerException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.reply.IBusReply;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import progress.message.standin.BrokerStandIn;

import static com.ixravio.careaware.ibus.BusTestSupport.*;
import static org.junit.Assert.*;

/** Request/reply, forwarding, error replies and file transfer. */
public class RequestReplyTest {
    private static final String BROKER = "tcp://localhost:3201";
    private static final String DIRECTORY = "tcp://localhost:3202";

    private static ObjectLoader loader;
    private static SonicIBusConnection bus;
    private static SonicIBusConnection selectorBus;

    @BeforeClass
    public static void start() throws Exception {
        BrokerStandIn.start(BROKER, "DIBrokerP1");
        loader = new ObjectLoader();
        // The cast is needed for createJMSSession, which the error-reply test uses.
        bus = (SonicIBusConnection) loader.getInstance(AbstractIBusConnection.class, sonicEnvironment("rr", BROKER, DIRECTORY));
        selectorBus = (SonicIBusConnection) loader.getInstance(AbstractIBusConnection.class, sonicEnvironment("rrselector",
            BROKER, DIRECTORY, "ibus.connection.sonic.useRequestReplyMessageSelector", "true"));
        bus.connect();
        selectorBus.connect();
        // Echo example: payload "hi0" with transaction "ping" gives reply "pong hi0" and property
        // answeredBy "ping".
        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> IBusReplyFactory.newFactory()
            .newBuilder(request, "pong " + RawStringSerializer.getString(request.getBytes()))
            .property("answeredBy", request.getTransactionName()).build(), "rr.echo"));
    }

    @AfterClass
    public static void stop() throws Exception {
        bus.disconnect();
        selectorBus.disconnect();
        loader.close();
        BrokerStandIn.stop(BROKER);
    }

    private static IBusRequest request(String channel, String transaction, String payload) {
        return IBusRequestFactory.newFactory(channel).newBuilder(transaction, payload).build();
    }

    @Test
    public void requestIsAnsweredWithEitherReplyStrategyAndTimesOutWithoutResponder() throws Exception {
        // Two requests per connection check that each reply strategy works more than once, not
        // just for the first request.
        for (SonicIBusConnection connection : new SonicIBusConnection[] { bus, selectorBus }) {
            for (int i = 0; i < 2; i++) {
                IBusReply reply = connection.invoke(request("rr.echo", "ping", "hi" + i));
                assertEquals("pong hi" + i, RawStringSerializer.getString(reply.getBytes()));
                assertEquals("ping", reply.getProperty("answeredBy"));
                assertFalse(reply.isFailure());
            }
        }
        // Nothing subscribes to rr.nobody, so the 300 timeout must end in IBusTimeoutException.
        IBusRequest unanswered = IBusRequestFactory.newFactory("rr.nobody").newBuilder("ping", "hi").timeout(300).build();
        assertThrows(IBusTimeoutException.class, () -> bus.invoke(unanswered));
    }

    @Test
    public void invokeAsyncCompletesWithTheReply() throws Exception {
        // A one-element array lets the callback lambda record the context it was handed. The
        // callback may run after the future completes, hence the await below.
        String[] seen = new String[1];
        IBusReply reply = bus.invokeAsync(request("rr.echo", "ping", "async"), "context",
            (r, context) -> seen[0] = context).get(10, TimeUnit.SECONDS);
        assertEquals("pong async", RawStringSerializer.getString(reply.getBytes()));
        await(5, () -> "context".equals(seen[0]));
    }

    @Test
    public void forwardedRequestIsAnsweredByTheOtherChannel() throws Exception {
        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> {
            // Forwarding names both the new channel and the new transaction. The reply "from back
            // backTx" shows the back handler saw the rewritten transaction, not "frontTx".
            throw new IBusHandlerException(new FailureAction.ForwardAction("rr.back", "backTx"));
        }, "rr.front"));
        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> IBusReplyFactory.newFactory()
            .newBuilder(request, "from back " + request.getTransactionName()).build(), "rr.back"));
        IBusReply reply = bus.invoke(request("rr.front", "frontTx", "x"));
        assertEquals("from back backTx", RawStringSerializer.getString(reply.getBytes()));
    }

    @Test
    public void failingHandlerGivesAFailureReplyAndLegacyRequestersTheXmlOrSrv3ErrorPayload() throws Exception {
        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> {
            // A plain runtime exception, not IBusHandlerException, becomes a failure reply whose
            // FAILURE_MESSAGE is the exception message.
            throw new IllegalStateException("boom <1>");
        }, "rr.fail"));
        IBusReply reply = bus.invoke(request("rr.fail", "tx", "x"));
        assertTrue(reply.isFailure());
        assertEquals("boom <1>", reply.getProperty(IBusReply.FAILURE_MESSAGE));

        // A raw JMS session sends requests with no IBus framing: only TRANSACTION_NAME and a
        // temporary reply queue are set, as a legacy requester would.
        Session session = bus.createJMSSession(Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue replies = session.createTemporaryQueue();
        MessageConsumer consumer = session.createConsumer(replies);
        MessageProducer producer = session.createProducer(session.createTopic("rr.fail"));
        Message xmlRequest = session.createTextMessage("<Request/>");
        xmlRequest.setStringProperty("TRANSACTION_NAME", "tx");
        xmlRequest.setJMSReplyTo(replies);
        producer.send(xmlRequest);
        String xml = ((TextMessage) consumer.receive(10000)).getText();
        // The exception text is XML-escaped in the reply: "boom <1>" becomes "boom &lt;1&gt;".
        assertTrue(xml, xml.contains("<Code>1</Code><Description>boom &lt;1&gt;</Description>"));

        BytesMessage srvRequest = session.createBytesMessage();
        srvRequest.writeBytes(new byte[] { 9, 1 });
        srvRequest.setStringProperty("TRANSACTION_NAME", "tx");
        srvRequest.setJMSReplyTo(replies);
        producer.send(srvRequest);
        BytesMessage srvReply = (BytesMessage) consumer.receive(10000);
        byte[] bytes = new byte[(int) srvReply.getBodyLength()];
        srvReply.readBytes(bytes);
        // ISO-8859-1 maps every byte to one character, so any reply bytes can be searched for the
        // error text.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("Error handling request"));
        session.close();
    }

    @Test
    public void fileReplyIsSavedIntoTheIncomingFileAndFailsWithoutResponder() throws Exception {
        File sent = File.createTempFile("sent", ".bin");
        // The content is 716800 bytes of (byte)(i * 31); for example i = 9 gives 279, stored as
        // 23.
        byte[] content = new byte[700 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        Files.write(sent.toPath(), content);
        // The reply has a null payload and carries the file as its outgoing file.
        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> IBusReplyFactory.newFactory()
            .newBuilder(request, null).outgoingFile(sent).build(), "rr.file"));

        File received = File.createTempFile("received", ".bin");
        // incomingFile names where the reply's file is written, and the bytes are compared with
        // what was sent.
        IBusReply reply = bus.invoke(IBusRequestFactory.newFactory("rr.file").newBuilder("get", "file").incomingFile(received).build());
        assertFalse(reply.isFailure());
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));

        // The timeout here comes from the IBUS_INITIAL_RESPONSE_TIMEOUT property instead of
        // timeout().
        IBusRequest unanswered = IBusRequestFactory.newFactory("rr.file.nobody").newBuilder("get", null)
            .property("IBUS_INITIAL_RESPONSE_TIMEOUT", "300").incomingFile(received).build();
        assertThrows(IBusTimeoutException.class, () -> bus.invoke(unanswered));
    }
}

package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

import progress.message.jclient.ConnectionFactory;
import progress.message.standin.BrokerStandIn;

import static org.junit.Assert.*;

/** Conversion between bus payloads and JMS messages. */
public class SonicUtilsTest {
    @Test
    public void payloadAndPropertiesRoundTripThroughAJmsMessage() throws Exception {
        BrokerStandIn.start("tcp://localhost:3601", "utils");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setConnectionURLs("tcp://localhost:3601");
        Connection connection = factory.createConnection("", "");
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            IBusMessage message = IBusMessageFactory.newFactory().newBuilder("ch", new byte[] { 1, 2, 3 })
                .property("app.version", "7").build();
            Message jms = SonicUtils.createJMSMessage(session, message);
            assertTrue(jms instanceof BytesMessage);
            assertEquals("7", jms.getStringProperty("app$version"));
            ((BytesMessage) jms).reset();

            IBusMessage.Builder builder = IBusMessageFactory.newFactory().newBuilder("ch", null);
            SonicUtils.updateBuilder(builder, jms);
            IBusMessage copy = builder.build();
            assertArrayEquals(new byte[] { 1, 2, 3 }, copy.getBytes());
            assertEquals("RawBytes", copy.getEncoding());
            assertEquals("7", copy.getProperty("app.version"));

            Message text = SonicUtils.createJMSMessage(session,
                IBusMessageFactory.newFactory().newBuilder("ch", "<a/>").property("PROTOCAL_ENCODING_PARAM", SonicUtils.COMPAT_XML).build());
            assertEquals("<a/>", ((TextMessage) text).getText());
        } finally {
            connection.close();
            BrokerStandIn.stop("tcp://localhost:3601");
        }
    }
}

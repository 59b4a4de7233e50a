package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.exception.FailureAction;
import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.careaware.ibus.directory.IBusDirectory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import progress.message.jclient.ConnectionFactory;
import progress.message.standin.BrokerStandIn;

import com.bradetec.standin.DirectoryStandIn;

import static com.ixravio.careaware.ibus.BusTestSupport.*;
import static org.junit.Assert.*;

/** Connect, publish and subscribe through SonicIBusConnection. */
public class PublishSubscribeTest {
    /**
     * localhost:3101 reappears inside the broker list of the broker-URL test, where it is the one
     * entry this class starts a broker on.
     */
    private static final String BROKER = "tcp://localhost:3101";
    private static final String DIRECTORY = "tcp://localhost:3102";
    private static final IBusMessageFactory MESSAGES = IBusMessageFactory.newFactory();

    private static ObjectLoader loader;
    private static AbstractIBusConnection bus;

    @BeforeClass
    public static void start() throws Exception {
        BrokerStandIn.start(BROKER, "DIBrokerP1");
        DirectoryStandIn.start(DIRECTORY);
        loader = new ObjectLoader();
        // A loader gives back the same instance for the same environment (checked in the first
        // test), so every test reaching for the shared connection gets this one.
        bus = loader.getInstance(AbstractIBusConnection.class, sonicEnvironment("pubsub", BROKER, DIRECTORY));
        bus.connect();
    }

    @AfterClass
    public static void stop() throws Exception {
        bus.disconnect();
        loader.close();
        BrokerStandIn.stop(BROKER);
        DirectoryStandIn.stop(DIRECTORY);
    }

    /**
     * Each call makes a fresh manager with no group or member; the shared-group test passes
     * "workers" and a member string here instead.
     */
    private static MessageSubscriptionManager manager(SubscriptionMode mode) throws Exception {
        return bus.newMessageManager(null, null).mode(mode);
    }

    private static IBusMessage message(String channel, String text) {
        return MESSAGES.newBuilder(channel, text).build();
    }

    @Test
    public void connectionComesFromTheLoaderAndConnectsAndDisconnects() throws Exception {
        // A separate loader keeps this connect/disconnect cycle away from the shared connection.
        ObjectLoader other = new ObjectLoader();
        String env = sonicEnvironment("connect", BROKER, DIRECTORY);
        AbstractIBusConnection connection = other.getInstance(AbstractIBusConnection.class, env);
        assertTrue(connection instanceof SonicIBusConnection);
        // The same environment on the same loader must yield the identical object, not just an
        // equal one.
        assertSame(connection, other.getInstance(AbstractIBusConnection.class, env));
        connection.connect();
        assertEquals(ConnectionState.CONNECTED, connection.getState());
        connection.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, connection.getState());
        other.close();
    }

    @Test
    public void brokerUrlComesFromLocalDefaultListedBrokersOrAdminObjectElseConnectFails() throws Exception {
        ObjectLoader other = new ObjectLoader();
        try {
            BrokerStandIn.start("tcp://localhost:2510", "local");
            AbstractIBusConnection local = other.getInstance(AbstractIBusConnection.class,
                environment("broker@LOCAL", "ibus.connection.type", "SONIC", "ibus.connection.endpoint.url", DIRECTORY));
            local.connect();
            assertEquals(ConnectionState.CONNECTED, local.getState());
            local.disconnect();

            AbstractIBusConnection listed = other.getInstance(AbstractIBusConnection.class, sonicEnvironment("listed",
                "tcp://localhost:4401,localhost:3101[tcp://localhost:4403]p#quota#size", DIRECTORY));
            listed.connect();
            assertEquals(ConnectionState.CONNECTED, listed.getState());
            listed.disconnect();

            String adminEnv = environment("admin", "ibus.connection.type", "SONIC", "ibus.connection.endpoint.url", DIRECTORY);
            // A ConnectionFactory pointing at BROKER is stored under "DI_QCF" at the directory
            // root before the connection is created, so the connection can take its broker URL
            // from that admin object.
            ConnectionFactory factory = new ConnectionFactory();
            factory.setConnectionURLs(BROKER);
            other.getInstance(IBusDirectory.class, adminEnv).setEntry("/", "DI_QCF", factory);
            AbstractIBusConnection admin = other.getInstance(AbstractIBusConnection.class, adminEnv);
            admin.connect();
            assertEquals(ConnectionState.CONNECTED, admin.getState());
            admin.disconnect();

            // With admin objects switched off and no broker URL, no source for a URL is left, and
            // connect must fail with the exact message below.
            AbstractIBusConnection none = other.getInstance(AbstractIBusConnection.class, environment("nobroker",
                "ibus.connection.type", "SONIC", "ibus.connection.sonic.useAdminObj", "false", "ibus.connection.endpoint.url", DIRECTORY));
            IBusConnectionException e = assertThrows(IBusConnectionException.class, none::connect);
            assertEquals("A message broker URL must be specified when not using Sonic AdminObjects", e.getMessage());
        } finally {
            other.close();
            BrokerStandIn.stop("tcp://localhost:2510");
        }
    }

    @Test
    public void publishedMessageArrivesWithPayloadEncodingAndProperties() throws Exception {
        BlockingQueue<IBusMessage> got = queue();
        manager(SubscriptionMode.DEFAULT).subscribe(new MessageSubscription(queueing(got), "ps.one"));
        bus.publish(MESSAGES.newBuilder("ps.one", "hello").property("color", "red").build());
        IBusMessage received = got.poll(10, TimeUnit.SECONDS);
        // The payload was given as a String, yet it arrives as bytes tagged with the "RawString"
        // encoding, which is why RawStringSerializer decodes it.
        assertEquals("hello", RawStringSerializer.getString(received.getBytes()));
        assertEquals("RawString", received.getEncoding());
        assertEquals("red", received.getProperty("color"));
        assertEquals(List.of("ps.one"), received.getChannels());
        // A first delivery counts as 1; the redelivery test expects 2 on the second.
        assertEquals(1, received.getDeliveryCount());
    }

    @Test
    public void messageOnTwoChannelsAndAsyncPublishReachEachSubscriber() throws Exception {
        BlockingQueue<IBusMessage> a = queue();
        BlockingQueue<IBusMessage> b = queue();
        manager(SubscriptionMode.DEFAULT).subscribe(new MessageSubscription(queueing(a), "ps.multi.a"));
        manager(SubscriptionMode.DEFAULT).subscribe(new MessageSubscription(queueing(b), "ps.multi.b"));
        // One message sent to two channels reaches a subscriber on each; at least the channel each
        // subscriber listens on comes first in its received channel list.
        bus.publish(MESSAGES.newBuilder("ps.multi.a", "both").addChannel("ps.multi.b").build());
        assertEquals("ps.multi.a", a.poll(10, TimeUnit.SECONDS).getChannels().get(0));
        assertEquals("ps.multi.b", b.poll(10, TimeUnit.SECONDS).getChannels().get(0));

        IBusMessage async = message("ps.multi.a", "async");
        // The future must complete within 10 seconds with a non-null result, and the message must
        // still reach subscriber a.
        assertNotNull(bus.publishAsync(async).get(10, TimeUnit.SECONDS));
        assertEquals("async", RawStringSerializer.getString(a.poll(10, TimeUnit.SECONDS).getBytes()));
    }

    @Test
    public void plainSubscribersEachGetEveryMessageAndAMultiChannelSubscriptionGetsBoth() throws Exception {
        BlockingQueue<IBusMessage> first = queue();
        BlockingQueue<IBusMessage> second = queue();
        BlockingQueue<IBusMessage> multi = queue();
        manager(SubscriptionMode.DEFAULT).subscribe(new MessageSubscription(queueing(first), "ps.plain"));
        manager(SubscriptionMode.DEFAULT).subscribe(new MessageSubscription(queueing(second), "ps.plain"));
        manager(SubscriptionMode.DEFAULT).subscribe(new MessageSubscription(queueing(multi), "ps.plain", "ps.plain.other"));
        bus.publish(message("ps.plain", "1"));
        bus.publish(message("ps.plain.other", "2"));
        // Two plain subscribers on one channel both get message "1". The multi-channel
        // subscription then receives "1" before "2", in publish order.
        assertEquals("ps.plain", first.poll(10, TimeUnit.SECONDS).getChannels().get(0));
        assertEquals("ps.plain", second.poll(10, TimeUnit.SECONDS).getChannels().get(0));
        assertEquals("ps.plain", multi.poll(10, TimeUnit.SECONDS).getChannels().get(0));
        assertEquals("ps.plain.other", multi.poll(10, TimeUnit.SECONDS).getChannels().get(0));
    }

    @Test
    public void sharedGroupMembersSplitTheMessagesAndGetEachOnce() throws Exception {
        BlockingQueue<IBusMessage> one = queue();
        BlockingQueue<IBusMessage> two = queue();
        // Both managers join shared group "workers" as different members, so each message on
        // ps.shared goes to only one of them.
        bus.newMessageManager("workers", "a").mode(SubscriptionMode.shared("workers"))
            .subscribe(new MessageSubscription(queueing(one), "ps.shared"));
        bus.newMessageManager("workers", "b").mode(SubscriptionMode.shared("workers"))
            .subscribe(new MessageSubscription(queueing(two), "ps.shared"));
        for (int i = 0; i < 20; i++) {
            bus.publish(message("ps.shared", String.valueOf(i)));
        }
        // Waiting for 20 and then sleeping 300 ms gives any duplicate delivery time to arrive
        // before the exact count of 20 is asserted.
        await(10, () -> one.size() + two.size() >= 20);
        Thread.sleep(300);
        assertEquals(20, one.size() + two.size());
        // With 20 messages split across two members, each queue is expected to have received at
        // least one.
        assertTrue(!one.isEmpty() && !two.isEmpty());
    }

    @Test
    public void durableSubscriberGetsWhatWasPublishedWhileAwayAndNeedsAClientId() throws Exception {
        ObjectLoader other = new ObjectLoader();
        // A client id is set here because durable non-shared subscriptions need one, as the last
        // assertion of this test shows.
        AbstractIBusConnection subscriber = other.getInstance(AbstractIBusConnection.class,
            sonicEnvironment("durable", BROKER, DIRECTORY, "ibus.connection.clientId", "durableClient"));
        BlockingQueue<IBusMessage> got = queue();
        subscriber.connect();
        // Subscribing under durable name "audit" and then disconnecting leaves the subscription
        // registered while the next message is published.
        subscriber.newMessageManager(null, null).mode(SubscriptionMode.durable("audit"))
            .subscribe(new MessageSubscription(queueing(got), "ps.durable"));
        subscriber.disconnect();

        bus.publish(MESSAGES.newBuilder("ps.durable", "while away").property("IBUS_DELIVERY_MODE", "2").build());
        subscriber.connect();
        // Resubscribing under the same durable name "audit" is what delivers the message published
        // while the subscriber was away.
        subscriber.newMessageManager(null, null).mode(SubscriptionMode.durable("audit"))
            .subscribe(new MessageSubscription(queueing(got), "ps.durable"));
        assertEquals("while away", RawStringSerializer.getString(got.poll(10, TimeUnit.SECONDS).getBytes()));
        subscriber.disconnect();
        other.close();

        // The shared connection's environment sets no client id, so a durable non-shared
        // subscription on it must fail.
        IBusConnectionException e = assertThrows(IBusConnectionException.class, () -> manager(SubscriptionMode.durable("x"))
            .subscribe(new MessageSubscription(queueing(got), "ps.durable")));
        assertEquals("Durable non-shared consumers require a Sonic client id to be set.", e.getMessage());
    }

    @Test
    public void filtersLetOnlyMatchingMessagesThroughAlsoAfterReceipt() throws Exception {
        BlockingQueue<IBusMessage> selected = queue();
        BlockingQueue<IBusMessage> secondary = queue();
        MessageSubscription bySelector = new MessageSubscription(queueing(selected), "ps.filter");
        // Trace of the three messages: "green light" fails color, passes the both-present filter;
        // "blue dark" passes all three filters; "no shade" passes none. Expected result: selected
        // gets "blue dark", secondary gets "blue dark", present gets "green light" then "blue
        // dark".
        bySelector.addFilter("color", "red", "blue");
        MessageSubscription afterReceipt = new MessageSubscription(queueing(secondary), "ps.filter");
        // A hyphen cannot appear in a JMS selector identifier, so this is the filter the test name
        // says is checked after receipt.
        afterReceipt.addFilter("shade-name", "dark");
        BlockingQueue<IBusMessage> present = queue();
        MessageSubscription bothPresent = new MessageSubscription(queueing(present), "ps.filter");
        // Giving only a property name requires the property to be present, whatever its value.
        bothPresent.addFilter("color");
        bothPresent.addFilter("shade-name");
        manager(SubscriptionMode.DEFAULT).subscribe(bySelector);
        manager(SubscriptionMode.DEFAULT).subscribe(afterReceipt);
        manager(SubscriptionMode.shared("present")).subscribe(bothPresent);

        bus.publish(MESSAGES.newBuilder("ps.filter", "green light").property("color", "green").property("shade-name", "light").build());
        bus.publish(MESSAGES.newBuilder("ps.filter", "blue dark").property("color", "blue").property("shade-name", "dark").build());
        bus.publish(MESSAGES.newBuilder("ps.filter", "no shade").property("color", "green").build());
        assertEquals("blue dark", RawStringSerializer.getString(selected.poll(10, TimeUnit.SECONDS).getBytes()));
        assertEquals("blue dark", RawStringSerializer.getString(secondary.poll(10, TimeUnit.SECONDS).getBytes()));
        assertEquals("green light", RawStringSerializer.getString(present.poll(10, TimeUnit.SECONDS).getBytes()));
        assertEquals("blue dark", RawStringSerializer.getString(present.poll(10, TimeUnit.SECONDS).getBytes()));
        // The 300 ms wait lets late deliveries show up; the next two polls can use 10 ms because
        // that time has already passed.
        assertNull(selected.poll(300, TimeUnit.MILLISECONDS));
        assertNull(secondary.poll(10, TimeUnit.MILLISECONDS));
        assertNull(present.poll(10, TimeUnit.MILLISECONDS));
    }

    @Test
    public void redeliverActionDeliversAgainAndUnsubscribeStopsDelivery() throws Exception {
        BlockingQueue<IBusMessage> got = queue();
        MessageSubscriptionManager manager = manager(SubscriptionMode.DEFAULT);
        MessageSubscription subscription = manager.subscribe(new MessageSubscription(message -> {
            got.add(message);
            // Asking for redelivery only on the first delivery means the second delivery returns
            // null and ends the cycle.
            return message.getDeliveryCount() == 1 ? new FailureAction.RedeliverAction() : null;
        }, "ps.redeliver"));
        bus.publish(message("ps.redeliver", "again"));
        assertEquals(1, got.poll(10, TimeUnit.SECONDS).getDeliveryCount());
        assertEquals(2, got.poll(10, TimeUnit.SECONDS).getDeliveryCount());

        manager.unsubscribe(subscription);
        bus.publish(message("ps.redeliver", "gone"));
        // After unsubscribe, nothing may arrive on the same channel within 500 ms.
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));
    }
}

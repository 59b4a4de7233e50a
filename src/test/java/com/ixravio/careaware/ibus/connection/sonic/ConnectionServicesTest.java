/*
 * Runs a SonicIBusConnection against a broker named DIBrokerP1 and a bus directory, both started
 * before and stopped after each test, and checks client persistence with fail-over to a second
 * broker, plain and managed JMS sessions, recovery after the broker restarts, and the periodic
 * cleanups of temporary queues and durable subscriptions. Each test writes its own environment
 * with sonicEnvironment, so settings such as persistence paths or cleanup intervals apply to that
 * test only. Connections come from the ObjectLoader, which is closed after each test before the
 * broker and directory stop.
 */
package com.ixravio.careaware.ibus.connection.sonic;

import com.ixravio.careaware.ibus.connection.SubscriptionMode;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscription;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.request.RequestSubscription;
import com.ixravio.careaware.ibus.connection.state.ConnectionState;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;
import com.bradetec.standin.DirectoryStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.management.ObjectName;

import org.apache.activemq.broker.region.RegionBroker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.standin.BrokerStandIn;

import static com.ixravio.careaware.ibus.BusTestSupport.*;
import static org.junit.Assert.*;

/** Client persistence, JMS sessions, reconnection and cleanups. */
public class ConnectionServicesTest {
    private static final String BROKER = "tcp://localhost:3301";
    /**
     * Started only by the persistence test, under the name DIBrokerP2, but stopped after every
     * test.
     */
    private static final String BACKUP_BROKER = "tcp://localhost:3303";
    private static final String DIRECTORY = "tcp://localhost:3302";
    private static final IBusMessageFactory MESSAGES = IBusMessageFactory.newFactory();

    private ObjectLoader loader;

    @Before
    public void start() throws Exception {
        BrokerStandIn.start(BROKER, "DIBrokerP1");
        DirectoryStandIn.start(DIRECTORY);
        loader = new ObjectLoader();
    }

    @After
    public void stop() throws Exception {
        loader.close();
        BrokerStandIn.stop(BROKER);
        BrokerStandIn.stop(BACKUP_BROKER);
        DirectoryStandIn.stop(DIRECTORY);
    }

    private SonicIBusConnection connect(String env) throws Exception {
        // The cast holds because sonicEnvironment sets the connection type to SONIC.
        SonicIBusConnection bus = (SonicIBusConnection) loader.getInstance(AbstractIBusConnection.class, env);
        bus.connect();
        return bus;
    }

    @Test
    public void clientPersistencePublishesAndKeepsWhatFailsUntilTheBrokerIsBack() throws Exception {
        File path = new File("target/persist-test");
        // The broker URL lists the main broker then the backup, comma separated.
        SonicIBusConnection bus = connect(sonicEnvironment("persist", BROKER + "," + BACKUP_BROKER, DIRECTORY,
            "ibus.connection.persist.enable", "true", "ibus.connection.persist.path", path.getPath()));
        // Connecting with persistence on is expected to have written a client id file below the
        // persist path.
        assertTrue(new File(path, "persist/ClientId").isFile());
        BlockingQueue<IBusMessage> local = queue();
        bus.newMessageManager(null, null).subscribe(new MessageSubscription(queueing(local), "cs.persist"));
        bus.publish(MESSAGES.newBuilder("cs.persist", "sync").build());
        // The async publish must complete within 10 s, and the local subscriber must get both
        // messages.
        bus.publishAsync(MESSAGES.newBuilder("cs.persist", "async").build()).get(10, TimeUnit.SECONDS);
        assertNotNull(local.poll(10, TimeUnit.SECONDS));
        assertNotNull(local.poll(10, TimeUnit.SECONDS));

        // With the main broker gone the connection turns to RECONNECTING; the "kept" publish
        // happens in that state and is expected to be held by client persistence.
        BrokerStandIn.stop(BROKER);
        await(10, () -> bus.getState() == ConnectionState.RECONNECTING);
        Thread.sleep(200);
        bus.publish(MESSAGES.newBuilder("cs.persist", "kept").build());
        BrokerStandIn.start(BACKUP_BROKER, "DIBrokerP2");
        BlockingQueue<IBusMessage> backup = queue();
        // A second environment on the backup broker alone subscribes there; "kept" must reach it
        // within 40 s, once the first connection has moved to the backup and sent it.
        connect(sonicEnvironment("persistsub", BACKUP_BROKER, DIRECTORY)).newMessageManager(null, null)
            .subscribe(new MessageSubscription(queueing(backup), "cs.persist"));
        assertEquals("kept", RawStringSerializer.getString(backup.poll(40, TimeUnit.SECONDS).getBytes()));
    }

    @Test
    public void jmsSessionsAndManagedSessions() throws Exception {
        SonicIBusConnection bus = connect(sonicEnvironment("sessions", BROKER, DIRECTORY));
        // A plain session from the connection: a message sent to its own temporary queue must come
        // back within 10 s.
        Session session = bus.createJMSSession(Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue queue = session.createTemporaryQueue();
        MessageConsumer consumer = session.createConsumer(queue);
        session.createProducer(queue).send(session.createTextMessage("direct"));
        assertNotNull(consumer.receive(10000));

        // A managed session is held under the returned id; once closed, asking for that id throws.
        String id = bus.createManagedJMSSession(Session.AUTO_ACKNOWLEDGE, null);
        Session managed = bus.getManagedJMSSession(id);
        assertNotNull(managed.createTemporaryQueue());
        bus.closeManagedJMSSession(id);
        JMSException e = assertThrows(JMSException.class, () -> bus.getManagedJMSSession(id));
        assertEquals("No managed session for this id exists.", e.getMessage());
    }

    @Test
    public void lostBrokerIsReconnectedWithSubscriptionsAndManagedSessions() throws Exception {
        SonicIBusConnection bus = connect(sonicEnvironment("reconnect", BROKER, DIRECTORY));
        BlockingQueue<IBusMessage> got = queue();
        bus.newMessageManager(null, null).subscribe(new MessageSubscription(queueing(got), "cs.reconnect"));
        List<Session> recreated = new ArrayList<>();
        // The callback records each session that is recreated after a reconnect.
        String id = bus.createManagedJMSSession(Session.AUTO_ACKNOWLEDGE, (sessionId, session) -> recreated.add(session));

        BrokerStandIn.stop(BROKER);
        await(10, () -> bus.getState() == ConnectionState.RECONNECTING);
        BrokerStandIn.start(BROKER, "DIBrokerP1");
        // Both isReconnecting and the state are checked, so the wait ends only once reconnecting
        // has finished.
        await(40, () -> !bus.isReconnecting() && bus.getState() == ConnectionState.CONNECTED);

        bus.publish(MESSAGES.newBuilder("cs.reconnect", "after").build());
        // The subscription made before the restart must still deliver.
        assertEquals("after", RawStringSerializer.getString(got.poll(10, TimeUnit.SECONDS).getBytes()));
        // Exactly one recreation, and the id now gives that recreated session.
        assertEquals(1, recreated.size());
        assertSame(recreated.get(0), bus.getManagedJMSSession(id));
    }

    @Test
    public void cleanupsCloseStaleSessionsDeleteLeftDurablesAndPurgeTempQueues() throws Exception {
        // Short intervals make the cleanups run within the test: request pool entries expire after
        // 100 ms and are checked every 1000 ms, and the Sonic cleanup runs every 500.
        SonicIBusConnection bus = connect(sonicEnvironment("cleanup", BROKER, DIRECTORY, "ibus.connection.clientId", "cleaner",
            "ibus.connection.request.pool.expire.millis", "100", "ibus.connection.request.pool.cleanup.millis", "1000",
            "ibus.connection.sonic.cleanup.interval", "500"));
        // The broker's region is read directly to see its temporary queues.
        RegionBroker broker = (RegionBroker) BrokerStandIn.find("DIBrokerP1").getRegionBroker();

        bus.newRequestManager(null, null).subscribe(new RequestSubscription(request -> IBusReplyFactory.newFactory()
            .newBuilder(request, "ok").build(), "cs.cleanup.rr"));
        // The request/reply round trip leaves a temporary queue on the broker, which the pool
        // cleanup must remove within 10 s.
        bus.invoke(IBusRequestFactory.newFactory("cs.cleanup.rr").newBuilder("tx", "x").build());
        assertFalse(broker.getTempQueueRegion().getDestinationMap().isEmpty());
        await(10, () -> broker.getTempQueueRegion().getDestinationMap().isEmpty());

        BlockingQueue<IBusMessage> got = queue();
        bus.newMessageManager(null, null).mode(SubscriptionMode.durable("old"))
            .subscribe(new MessageSubscription(queueing(got), "cs.cleanup.durable"));
        // The durable subscription "old" is left behind by the disconnect; after reconnecting,
        // "new" is made on the same topic.
        bus.disconnect();
        bus.connect();
        bus.newMessageManager(null, null).mode(SubscriptionMode.durable("new"))
            .subscribe(new MessageSubscription(queueing(got), "cs.cleanup.durable"));
        ObjectName name = new ObjectName("DIDOMAIN_CLEANUP.DICLEANUP1:ID=DIBrokerP1");
        // Waits until the broker lists only "new" for the topic, so the cleanup must have deleted
        // "old".
        await(10, () -> {
            List<String> names = new ArrayList<>();
            for (IDurableSubscriptionData data : MQProxyFactory.createBrokerProxy(connector(), name).getDurableSubscriptions("cs.cleanup.durable")) {
                names.add(data.getSubscriptionName());
            }
            return names.equals(List.of("new"));
        });

        Session session = bus.createJMSSession(Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue queue = session.createTemporaryQueue();
        session.createProducer(queue).send(session.createTextMessage("stale"));
        // After the purge the message sent to the queue must be gone, so a consumer gets nothing
        // within 500 ms.
        SonicUtils.cleanupTempQueue("cleanup", queue.getQueueName());
        assertNull(session.createConsumer(queue).receive(500));
    }

    /**
     * Wraps the checked exception so the call fits inside the BooleanSupplier given to await,
     * which cannot throw one.
     */
    private static com.bradetec.mf.jmx.client.JMSConnectorClient connector() {
        try {
            return SonicUtils.getJmsConnectorClient("cleanup");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

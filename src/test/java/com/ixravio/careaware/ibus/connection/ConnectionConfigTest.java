/*
 * Checks how ConnectionConfig reads an environment's settings: values from the file BusTestSupport
 * writes, legacy keys carried over to their new names, the choice of the Sonic connection and
 * directory classes, and an endpoint found through DNS SRV records when the file gives none. The
 * DNS test runs a small UDP DNS server on the loopback address in a daemon thread and points
 * dnsjava at it through dns.server, which DnsLookup rereads on its next look-up; the property is
 * cleared at the end so later look-ups use the system resolver again.
 */
package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.impl.AbstractIBusConnection;
import com.ixravio.careaware.ibus.connection.sonic.SonicIBusConnection;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.directory.sonic.SonicIBusDirectory;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

import static com.ixravio.careaware.ibus.BusTestSupport.environment;
import static org.junit.Assert.*;

/** Settings, SonicConfig with legacy keys, and the DNS SRV look-up of the endpoint. */
public class ConnectionConfigTest {
    @Test
    public void settingsFileOfTheEscapedEnvironmentGivesValuesAndCallersDefaultsTheRest() throws Exception {
        // The file is named cfg_east_1 while the config is asked for as "cfg east/1", so the test
        // expects the space and '/' to map to '_' in the file name.
        environment("cfg_east_1", "ibus.connection.type", "SONIC", "ibus.connection.endpoint.url", "tcp://dir:2506",
            "ibus.connection.timeout.connect.millis", "2000", "ibus.connection.request.pool.size", "ten",
            "ibus.connection.persist.size", "20");
        ConnectionConfig config = ConnectionConfig.get("cfg east/1");
        assertEquals("tcp://dir:2506", config.endpoint().getUrl());
        // 2000 milliseconds in the file are expected back as 2 when asked for in seconds.
        assertEquals(2, config.getConnectTimeout(TimeUnit.SECONDS));
        // "ten" is not a number, yet 10 is expected, so an unparsable size must give a value
        // rather than fail.
        assertEquals(10, config.request().getPoolSize());
        // No password key is set, so the default passed in comes back.
        assertEquals("secret", config.endpoint().getPassword("secret"));
        // A persist size of 20 is expected as 20 * 1024 = 20480.
        assertEquals(20 * 1024, config.clientPersistence().getMaxSize(new File("/tmp")));
    }

    @Test
    public void sonicConfigIsChosenByTypeOrUrlAndCarriesLegacyKeysOver() throws Exception {
        ConnectionConfig byType = ConnectionConfig.get(environment("cfgtype", "ibus.connection.type", "sonic_mq",
            "ibus.connection.endpoint.url", "tcp://dir:2506"));
        assertEquals(SonicIBusConnection.class, byType.getConnectionClass());
        assertEquals(SonicIBusDirectory.class, byType.getDirectoryClass());

        // The legacy useAdminObj is false and the new key is true; the assertion below expects the
        // new key to win.
        ConnectionConfig legacy = ConnectionConfig.get(environment("cfglegacy",
            "com.ixravio.edc.conn.busDirLoc", "tcp://legacy:2506", "com.ixravio.edc.conn.conLocation", "tcp://broker:2510",
            "com.ixravio.edc.conn.useAdminObj", "false", "ibus.connection.sonic.useAdminObj", "true"));
        assertEquals(SonicIBusConnection.class, legacy.getConnectionClass());
        assertEquals("tcp://legacy:2506", legacy.endpoint().getUrl());
        assertEquals("tcp://broker:2510", legacy.advanced().get("ibus.connection.sonic.broker.url"));
        assertTrue(legacy.advanced().get("ibus.connection.sonic.useAdminObj", false));
    }

    @Test
    public void missingEndpointIsLookedUpInDnsSrvRecords() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> answer(socket));
            responder.setDaemon(true);
            responder.start();
            System.setProperty("dns.server", "127.0.0.1:" + socket.getLocalPort());

            // The responder answers only _ixravio_edc_qcf_dnsenv._tcp., so the part after '@' is
            // expected to be left out of the SRV name.
            ConnectionConfig config = ConnectionConfig.get(environment("dnsenv@EAST", "ibus.connection.type", "SONIC"));
            // DnsLookup sorts by priority, 10 before 20, and SrvConnectionRecord drops the
            // trailing '.', giving broker1:2506 before broker2:2507.
            assertEquals("tcp://broker1.example:2506,tcp://broker2.example:2507", config.endpoint().getUrl());

            String none = "dnsnofile";
            // With no settings file and an NXDOMAIN answer the URL is empty, not null, and
            // connecting then fails.
            assertEquals("", ConnectionConfig.get(none).endpoint().getUrl());
            ObjectLoader loader = new ObjectLoader();
            AbstractIBusConnection bus = loader.getInstance(AbstractIBusConnection.class, none);
            IBusConnectionException e = assertThrows(IBusConnectionException.class, bus::connect);
            assertEquals("Failed to lookup bus directory location for environment dnsnofile", e.getMessage());
            loader.close();
        } finally {
            System.clearProperty("dns.server");
        }
    }

    /** A DNS server with the SRV records of environment dnsenv. */
    private static void answer(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                // The reply reuses the query's ID, sets the QR flag and echoes the question, so
                // dnsjava takes it as the answer to its query.
                Message response = new Message(query.getHeader().getID());
                response.getHeader().setFlag(Flags.QR);
                response.addRecord(query.getQuestion(), Section.QUESTION);
                Name name = query.getQuestion().getName();
                if (name.toString().equals("_ixravio_edc_qcf_dnsenv._tcp.")) {
                    // Added in the reverse of the expected order, so the endpoint assertion shows
                    // the sorting.
                    response.addRecord(new SRVRecord(name, DClass.IN, 60, 20, 5, 2507, Name.fromString("broker2.example.")), Section.ANSWER);
                    response.addRecord(new SRVRecord(name, DClass.IN, 60, 10, 5, 2506, Name.fromString("broker1.example.")), Section.ANSWER);
                } else {
                    response.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = response.toWire();
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // socket closed: the test is over
            }
        }
    }
}

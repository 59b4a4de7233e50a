package com.ixravio.careaware.ibus.directory;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.directory.sonic.SonicIBusDirectory;
import com.bradetec.standin.DirectoryStandIn;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.ixravio.careaware.ibus.BusTestSupport.*;
import static org.junit.Assert.*;

/** The bus directory through IBusDirectory, on the Sonic directory service. */
public class DirectoryTest {
    private static final String DIRECTORY = "tcp://localhost:3402";

    private ObjectLoader loader;

    @Before
    public void start() {
        DirectoryStandIn.start(DIRECTORY);
        loader = new ObjectLoader();
    }

    @After
    public void stop() {
        loader.close();
        DirectoryStandIn.stop(DIRECTORY);
    }

    @Test
    public void directoriesAndEntries() throws Exception {
        IBusDirectory dir = loader.getInstance(IBusDirectory.class, environment("dir", "ibus.connection.type", "SONIC",
            "ibus.connection.endpoint.url", DIRECTORY));
        assertTrue(dir instanceof SonicIBusDirectory);
        // Creating a deep path also creates /apps and /apps/billing.
        dir.createDirectory("/apps/billing/rates");
        assertTrue(dir.isDirectory("/apps/billing"));
        assertFalse(dir.isDirectory("/apps/missing"));
        assertEquals(List.of("billing"), dir.listSubDirectories("/apps"));

        // setEntry returns true for a new name and false when it replaces one, yet the replacement
        // still happens: currency reads "USD" afterwards.
        assertTrue(dir.setEntry("/apps/billing", "currency", "EUR"));
        assertFalse(dir.setEntry("/apps/billing", "currency", "USD"));
        assertTrue(dir.setEntry("/apps/billing", "limit", 100));
        assertEquals("USD", dir.getEntry("/apps/billing", "currency"));
        Map<String, Object> entries = dir.listEntries("/apps/billing");
        assertEquals("USD", entries.get("currency"));
        // The Integer value comes back as an Integer, which is why it equals the boxed 100.
        assertEquals(100, entries.get("limit"));
        assertFalse(dir.isDirectory("/apps/billing/currency"));

        assertTrue(dir.deleteEntry("/apps/billing", "limit"));
        assertFalse(dir.deleteEntry("/apps/billing", "limit"));
        assertNull(dir.getEntry("/apps/billing", "limit"));

        // Deleting a directory removes its subdirectory "rates" as well.
        dir.deleteDirectory("/apps/billing");
        assertFalse(dir.isDirectory("/apps/billing"));
        assertFalse(dir.isDirectory("/apps/billing/rates"));
        assertTrue(dir.listSubDirectories("/apps").isEmpty());
    }

    @Test
    public void localStoreServesReadsWhileTheServiceIsDownAndTheDirectoryReconnects() throws Exception {
        IBusDirectory dir = loader.getInstance(IBusDirectory.class, environment("dirlocal", "ibus.connection.type", "SONIC",
            "ibus.connection.endpoint.url", DIRECTORY));
        dir.createDirectory("/cache/sub");
        dir.setEntry("/cache", "kept", "value");
        DirectoryStandIn.stop(DIRECTORY);
        // These reads succeed with the service stopped, served from what this instance already
        // held; downtime is asserted after the first such read.
        assertEquals("value", dir.getEntry("/cache", "kept"));
        assertTrue(dir.isInDowntime());
        assertEquals(List.of("sub"), dir.listSubDirectories("/cache"));
        assertEquals("value", dir.listEntries("/cache").get("kept"));

        IBusDirectory late = loader.getInstance(IBusDirectory.class, environment("dirlate", "ibus.connection.type", "SONIC",
            "ibus.connection.endpoint.url", DIRECTORY));
        // An instance created while the service is down starts in downtime and must leave it by
        // itself once the service is back.
        assertTrue(late.isInDowntime());
        DirectoryStandIn.start(DIRECTORY);
        await(40, () -> !late.isInDowntime());
        late.createDirectory("/after");
        assertTrue(late.isDirectory("/after"));
    }
}

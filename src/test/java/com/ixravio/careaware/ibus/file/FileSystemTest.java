package com.ixravio.careaware.ibus.file;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.bradetec.standin.DirectoryStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.ixravio.careaware.ibus.BusTestSupport.*;
import static org.junit.Assert.*;

/** The bus file system through IBusFileSystem, on Sonic FS. */
public class FileSystemTest {
    private static final String DIRECTORY = "tcp://localhost:3502";

    private static ObjectLoader loader;
    private static IBusFileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        DirectoryStandIn.start(DIRECTORY);
        loader = new ObjectLoader();
        fs = loader.getInstance(IBusFileSystem.class, environment("files", "ibus.connection.type", "SONIC",
            "ibus.connection.endpoint.url", DIRECTORY));
    }

    @AfterClass
    public static void stop() {
        loader.close();
        DirectoryStandIn.stop(DIRECTORY);
    }

    private static boolean upload(String name, String text, boolean overwrite) throws IBusConnectionException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count; "second!" is 7 bytes, matching the size
        // asserted later.
        return fs.uploadFile(name, new ByteArrayInputStream(bytes), bytes.length, overwrite);
    }

    @Test
    public void directories() throws Exception {
        assertTrue(fs.createDirectory("/docs/2026"));
        // Creating an existing directory returns false instead of throwing.
        assertFalse(fs.createDirectory("/docs/2026"));
        assertTrue(fs.isDirectory("/docs"));
        assertEquals(List.of("2026"), fs.listDirectories("/docs"));

        fs.renameDirectory("/docs/2026", "/docs/archive");
        assertEquals(List.of("archive"), fs.listDirectories("/docs"));
        // Renaming a directory that does not exist throws; it does not return false.
        assertThrows(IBusConnectionException.class, () -> fs.renameDirectory("/docs/none", "/docs/other"));

        upload("/docs/archive/a.txt", "a", false);
        // A recursive delete removes a directory that still holds a file.
        assertTrue(fs.deleteDirectory("/docs/archive", true));
        assertFalse(fs.isDirectory("/docs/archive"));
        fs.createDirectory("/docs/empty");
        assertTrue(fs.deleteDirectory("/docs/empty", false));
        // A second delete of the same empty directory returns false because it is gone.
        assertFalse(fs.deleteDirectory("/docs/empty", false));
    }

    @Test
    public void files() throws Exception {
        long before = System.currentTimeMillis();
        assertTrue(upload("/reports/q1.txt", "first", false));
        // Overwriting returns false yet replaces the content, which later reads "second!"; true
        // means a new file was created.
        assertFalse(upload("/reports/q1.txt", "second!", true));
        assertEquals(List.of("q1.txt"), fs.listFileNames("/reports"));

        IBusFile file = fs.listFiles("/reports").get(0);
        assertEquals("q1.txt", file.getName());
        assertEquals("/reports/q1.txt", file.getFullName());
        assertEquals(7, file.getSize());
        // Both timestamps are milliseconds, compared with the time taken before the upload.
        assertTrue(file.getCreationDateTime() >= before && file.getLastModifiedDateTime() >= file.getCreationDateTime());
        assertEquals(file, fs.getFile("/reports", "q1.txt"));
        assertNull(fs.getFile("/reports", "missing.txt"));
        try (InputStream in = fs.getFileInputStream("/reports/q1.txt")) {
            assertEquals("second!", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        assertTrue(fs.deleteFile("/reports/q1.txt"));
        assertFalse(fs.deleteFile("/reports/q1.txt"));
    }

    @Test
    public void uploadsThatMayNotHappenFail() throws Exception {
        upload("/locked/one.txt", "one", false);
        // Without overwrite, uploading to an existing name throws with "already exists" in the
        // message.
        IBusConnectionException exists = assertThrows(IBusConnectionException.class, () -> upload("/locked/one.txt", "two", false));
        assertTrue(exists.getMessage().contains("already exists"));
        fs.createDirectory("/locked/folder");
        // A path that is a directory cannot be uploaded to, even with overwrite set.
        assertThrows(IBusConnectionException.class, () -> upload("/locked/folder", "x", true));
    }
}

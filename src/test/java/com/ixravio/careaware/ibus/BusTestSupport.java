package com.ixravio.careaware.ibus;

import com.ixravio.careaware.ibus.connection.message.MessageHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Settings and waiting for the tests. */
public final class BusTestSupport {
    private static final File CONFIG_DIR = new File("target/test-config");

    static {
        // Runs once on class load, so every settings file a test writes lands in the directory the
        // config reads.
        CONFIG_DIR.mkdirs();
        System.setProperty("ibus.config.dir", CONFIG_DIR.getAbsolutePath());
    }

    private BusTestSupport() {
    }

    /** Writes the settings file of an environment (key, value, key, value...) and returns the environment. */
    public static String environment(String env, String... keyValues) throws IOException {
        Properties properties = new Properties();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // The environment name is the file name as given, and an existing file is overwritten.
        try (Writer writer = new FileWriter(new File(CONFIG_DIR, env + ".properties"))) {
            properties.store(writer, null);
        }
        return env;
    }

    /** Settings of an environment on the broker at brokerUrl, without admin objects, directory at dirUrl. */
    public static String sonicEnvironment(String env, String brokerUrl, String dirUrl, String... more) throws IOException {
        String[] keyValues = new String[more.length + 8];
        // The eight fixed entries come first, so a key repeated in more is set later and wins.
        System.arraycopy(new String[] { "ibus.connection.type", "SONIC", "ibus.connection.sonic.useAdminObj", "false",
            "ibus.connection.sonic.broker.url", brokerUrl, "ibus.connection.endpoint.url", dirUrl }, 0, keyValues, 0, 8);
        System.arraycopy(more, 0, keyValues, 8, more.length);
        return environment(env, keyValues);
    }

    /** A handler that queues what it gets. */
    public static MessageHandler queueing(BlockingQueue<com.ixravio.careaware.ibus.connection.message.IBusMessage> queue) {
        return message -> {
            queue.add(message);
            return null;
        };
    }

    /** A new queue. */
    public static <T> BlockingQueue<T> queue() {
        return new LinkedBlockingQueue<>();
    }

    /** Waits until the condition holds, failing after the seconds given. */
    public static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Deadline in milliseconds; the condition is polled every 100 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Checked once more after the loop, so a condition met at the deadline still passes.
        assertTrue("condition not met within " + seconds + " s", condition.getAsBoolean());
    }
}

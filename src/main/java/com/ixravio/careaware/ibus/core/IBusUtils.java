package com.ixravio.careaware.ibus.core;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * General helper methods used throughout the iBus.
 */
public final class IBusUtils {
    private static final I18N I18N = I18NFactory.createI18N(IBusUtils.class);

    private IBusUtils() {
    }

    /**
     * Computes a hash code over the given values.
     *
     * @param values
     *            values to hash, any may be <code>null</code>.
     * @return hash code of the values.
     */
    public static int hashCode(final Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Compares two values, either of which may be <code>null</code>.
     *
     * @param a
     *            first value.
     * @param b
     *            second value.
     * @return <code>true</code> when both are <code>null</code> or equal.
     */
    public static boolean equal(final Object a, final Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Sleeps for the given time. An interrupt ends the sleep early and is kept set on the thread.
     *
     * @param millis
     *            time to sleep in milliseconds.
     */
    public static void sleep(final long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates a daemon thread; it is not started.
     *
     * @param task
     *            work of the thread, not <code>null</code>.
     * @param name
     *            name of the thread, not <code>null</code>.
     * @return the new thread.
     */
    public static Thread newThread(final Runnable task, final String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Shuts an executor down, waiting for the given time for its tasks to end before interrupting them.
     *
     * @param executor
     *            executor to shut down, may be <code>null</code>.
     * @param time
     *            time to wait.
     * @param unit
     *            unit of the time, not <code>null</code>.
     */
    public static void shutdownExecutor(final ExecutorService executor, final long time, final TimeUnit unit) {
        if (executor == null) {
            return;
        }

        executor.shutdown();
        try {
            if (!executor.awaitTermination(time, unit)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks for a <code>null</code> or empty string.
     *
     * @param value
     *            string to check.
     * @return <code>true</code> when <code>null</code> or empty.
     */
    public static boolean isEmpty(final String value) {
        return (value == null) || value.isEmpty();
    }

    /**
     * Checks for a <code>null</code> or empty map.
     *
     * @param map
     *            map to check.
     * @return <code>true</code> when <code>null</code> or empty.
     */
    public static boolean isEmpty(final Map<?, ?> map) {
        return (map == null) || map.isEmpty();
    }

    /**
     * Creates a modifiable map holding one entry.
     *
     * @param key
     *            key of the entry.
     * @param value
     *            value of the entry.
     * @return new map, not <code>null</code>.
     */
    public static <K, V> Map<K, V> asMap(final K key, final V value) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Copies an array into a modifiable list.
     *
     * @param values
     *            array to copy, may be <code>null</code>.
     * @return new list, empty for a <code>null</code> array.
     */
    public static <T> List<T> asList(final T[] values) {
        if (values == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Copies a set while holding its lock, so that a {@link Collections#synchronizedSet(Set)} can be copied while
     * other threads change it.
     *
     * @param set
     *            set to copy, may be <code>null</code>.
     * @return new set in the same iteration order, empty for a <code>null</code> set.
     */
    public static <T> Set<T> safeCopy(final Set<T> set) {
        if (set == null) {
            return new LinkedHashSet<>();
        }
        synchronized (set) {
            return new LinkedHashSet<>(set);
        }
    }

    /**
     * Closes a {@link java.io.Closeable} or {@link AutoCloseable}, logging any error.
     *
     * @param obj
     *            object to close, may be <code>null</code>.
     */
    public static void close(final Object obj) {
        closeQuietly(obj, true);
    }

    /**
     * Closes a {@link java.io.Closeable} or {@link AutoCloseable}, only tracing any error.
     *
     * @param obj
     *            object to close, may be <code>null</code>.
     */
    public static void closeNoLog(final Object obj) {
        closeQuietly(obj, false);
    }

    private static void closeQuietly(final Object obj, final boolean shouldLog) {
        if (obj instanceof AutoCloseable) {
            try {
                ((AutoCloseable) obj).close();
            } catch (Exception e) {
                if (shouldLog) {
                    I18N.log("log.closeError", "Error closing {0}", e, obj);
                } else {
                    I18N.trace("Error closing {0}", e, obj);
                }
            }
        } else if (obj != null) {
            I18N.trace("Not closing {0}: it is not closeable", obj);
        }
    }

    /**
     * Parses an integer.
     *
     * @param value
     *            text to parse, may be <code>null</code>.
     * @param defaultValue
     *            value returned when the text is not an integer.
     * @return the parsed value or the default.
     */
    public static int parseInt(final String value, final int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets the name of the local host.
     *
     * @return host name, or "localhost" when it cannot be determined.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            I18N.trace("Unable to determine the local host name", e);
            return "localhost";
        }
    }
}

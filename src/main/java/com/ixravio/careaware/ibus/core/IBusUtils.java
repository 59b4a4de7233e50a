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

    /** Computes a hash code over the given values, any of which may be null. */
    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    /** Compares two values, either of which may be null. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Sleeps for the given milliseconds; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates a daemon thread; it is not started. */
    public static Thread newThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /** Shuts an executor (may be null) down, waiting the given time for its tasks to end before interrupting them. */
    public static void shutdownExecutor(ExecutorService executor, long time, TimeUnit unit) {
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

    /** Checks for a null or empty string. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Checks for a null or empty map. */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** Creates a modifiable map holding one entry. */
    public static <K, V> Map<K, V> asMap(K key, V value) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /** Copies an array into a modifiable list. */
    public static <T> List<T> asList(T[] values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Copies a set while holding its lock, so that a {@link Collections#synchronizedSet(Set)} can be copied safely. */
    public static <T> Set<T> safeCopy(Set<T> set) {
        synchronized (set) {
            return new LinkedHashSet<>(set);
        }
    }

    /** Closes a {@link java.io.Closeable} or {@link AutoCloseable} (may be null), logging any error. */
    public static void close(Object obj) {
        closeQuietly(obj, true);
    }

    /** Closes a {@link java.io.Closeable} or {@link AutoCloseable} (may be null), only tracing any error. */
    public static void closeNoLog(Object obj) {
        closeQuietly(obj, false);
    }

    private static void closeQuietly(Object obj, boolean shouldLog) {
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

    /** Parses an integer (may be null), giving the default when it is not one. */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Gets the name of the local host, or "localhost" when it cannot be determined. */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            I18N.trace("Unable to determine the local host name", e);
            return "localhost";
        }
    }
}

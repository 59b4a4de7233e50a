package com.ixravio.careaware.ibus.connection.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for the connection implementations.
 */
public final class InternalUtils {
    private InternalUtils() {
    }

    /**
     * A factory of daemon threads with the given name, whose context class loader is the library's, not the
     * creating thread's.
     */
    public static ThreadFactory nonContextualThreadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            int n = count.incrementAndGet();
            Thread thread = new Thread(runnable, n == 1 ? name : name + " " + n);
            thread.setDaemon(true);
            thread.setContextClassLoader(InternalUtils.class.getClassLoader());
            return thread;
        };
    }

    /**
     * Shortens a name to at most maxLength characters, keeping it unique: a name that is too long becomes its start
     * followed by a hex digest of the whole name (SHA-1, at most hashBits bits and half of maxLength).
     */
    public static String shorten(String name, int maxLength, int hashBits) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            int hashLength = Math.min(Math.min(hashBits / 4, maxLength / 2), hex.length());
            return name.substring(0, maxLength - hashLength - 1) + "_" + hex.substring(0, hashLength);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

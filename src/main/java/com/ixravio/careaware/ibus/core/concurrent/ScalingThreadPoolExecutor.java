package com.ixravio.careaware.ibus.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadPoolExecutor} that starts a new thread for each task up to its maximum size before queueing
 * tasks, and lets idle threads end after the keep-alive time, so that it scales between no threads and its
 * maximum. Its queue is bounded; its threads are daemon threads.
 */
public class ScalingThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Creates the executor.
     *
     * @param maxSize
     *            maximum number of threads.
     * @param keepAlive
     *            time an idle thread waits for work before it ends.
     * @param unit
     *            unit of the keep-alive time.
     * @param queueCapacity
     *            maximum number of tasks waiting for a thread; more are handed to the rejected execution handler.
     * @param threadName
     *            name of the threads, followed by "-" and a number.
     */
    public ScalingThreadPoolExecutor(final int maxSize, final long keepAlive, final TimeUnit unit,
            final int queueCapacity, final String threadName) {
        super(maxSize, maxSize, keepAlive, unit, new LinkedBlockingQueue<>(queueCapacity), daemonThreads(threadName));
        if (keepAlive > 0) {
            allowCoreThreadTimeOut(true);
        }
    }

    private static ThreadFactory daemonThreads(final String threadName) {
        final AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, threadName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}

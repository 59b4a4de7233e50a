package com.ixravio.careaware.ibus.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadPoolExecutor} that starts a new thread for each task up to its maximum size before queueing
 * tasks, and lets idle threads end after the keep-alive time, so that it scales between no threads and its
 * maximum. Its queue is bounded; its threads are daemon threads named <code>threadName-N</code>.
 */
public class ScalingThreadPoolExecutor extends ThreadPoolExecutor {
    /** Creates the executor; tasks beyond the queue capacity go to the rejected execution handler. */
    public ScalingThreadPoolExecutor(int maxSize, long keepAlive, TimeUnit unit, int queueCapacity, String threadName) {
        super(maxSize, maxSize, keepAlive, unit, new LinkedBlockingQueue<>(queueCapacity), daemonThreads(threadName));
        if (keepAlive > 0) {
            allowCoreThreadTimeOut(true);
        }
    }

    private static ThreadFactory daemonThreads(String threadName) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, threadName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}

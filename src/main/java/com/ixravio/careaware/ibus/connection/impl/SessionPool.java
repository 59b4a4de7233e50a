package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.exception.IBusConnectionException;
import com.ixravio.careaware.ibus.connection.exception.IBusTimeoutException;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A pool of at most maxSize sessions: checked out for one use, checked in after it, closed when they stay
 * unused past their expiry ({@link #cleanupStale()}) or when the pool is cleared.
 *
 * @param <T> the session type
 */
public abstract class SessionPool<T> {
    private static final I18N I18N = I18NFactory.createI18N(SessionPool.class);

    private final long expireNanos;
    private final Semaphore permits;
    private final Deque<Idle<T>> idle = new ArrayDeque<>();
    private final Map<T, Integer> checkedOut = new IdentityHashMap<>();
    private int generation;

    protected SessionPool(int maxSize, long expire, TimeUnit unit) {
        this.expireNanos = unit.toNanos(expire);
        this.permits = new Semaphore(maxSize, true);
    }

    /** Creates a new session. */
    protected abstract T createSession() throws IBusConnectionException;

    /**
     * Takes a session, waiting at most the given time for one to be free.
     *
     * @throws IBusTimeoutException if none was free in time
     */
    public T checkout(long time, TimeUnit unit) throws IBusConnectionException {
        try {
            if (!permits.tryAcquire(time, unit)) {
                throw new IBusTimeoutException(I18N.translate("error.noSession", "No session was free within {0} {1}", time, unit));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IBusConnectionException(e);
        }
        try {
            T session;
            int gen;
            synchronized (this) {
                Idle<T> free = idle.pollFirst();
                session = free == null ? null : free.session;
                gen = generation;
            }
            if (session == null) {
                session = createSession();
            }
            synchronized (this) {
                checkedOut.put(session, gen);
            }
            return session;
        } catch (IBusConnectionException | RuntimeException e) {
            permits.release();
            throw e;
        }
    }

    /** Gives a session back (null is ignored); one taken before the last {@link #clear()} is closed. */
    public void checkin(T session) {
        if (session == null) {
            return;
        }
        boolean current;
        synchronized (this) {
            Integer gen = checkedOut.remove(session);
            if (gen == null) {
                return;
            }
            current = gen == generation;
            if (current) {
                idle.addFirst(new Idle<>(session));
            }
        }
        permits.release();
        if (!current) {
            IBusUtils.closeNoLog(session);
        }
    }

    /** Closes the free sessions; those checked out are closed when they come back. */
    public void clear() {
        List<Idle<T>> closing;
        synchronized (this) {
            generation++;
            closing = new ArrayList<>(idle);
            idle.clear();
        }
        for (Idle<T> free : closing) {
            IBusUtils.closeNoLog(free.session);
        }
    }

    /** Takes out of the pool the free sessions unused past their expiry, for the caller to close. */
    public synchronized Collection<T> cleanupStale() {
        List<T> stale = new ArrayList<>();
        long now = System.nanoTime();
        for (Iterator<Idle<T>> it = idle.iterator(); it.hasNext();) {
            Idle<T> free = it.next();
            if (now - free.since > expireNanos) {
                stale.add(free.session);
                it.remove();
            }
        }
        return stale;
    }

    private static final class Idle<T> {
        final T session;
        final long since = System.nanoTime();

        Idle(T session) {
            this.session = session;
        }
    }
}

package com.ixravio.careaware.ibus.connection.sonic.internal;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A first-in first-out queue of at most capacity elements, held by soft references: when it is full the oldest
 * element is dropped, and the garbage collector may drop elements when memory runs short.
 *
 * @param <E> the element type
 */
public class SoftQueue<E> {
    private static final I18N I18N = I18NFactory.createI18N(SoftQueue.class);

    private final int capacity;
    private final Deque<SoftReference<E>> queue = new ArrayDeque<>();

    public SoftQueue(int capacity) {
        this.capacity = capacity;
    }

    /** Adds the element at the end, dropping the oldest one when full. */
    public synchronized boolean offer(E element) {
        if (queue.size() >= capacity) {
            I18N.error("error.queueFull", "Queue is full; dropping its oldest element {0}", queue.pollFirst().get());
        }
        return queue.offerLast(new SoftReference<>(element));
    }

    /** Takes the oldest element still held, or null. */
    public synchronized E poll() {
        SoftReference<E> ref;
        while ((ref = queue.pollFirst()) != null) {
            E element = ref.get();
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /** Empties the queue. */
    public synchronized void clear() {
        queue.clear();
    }
}

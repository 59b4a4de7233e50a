package com.ixravio.careaware.ibus.core.concurrent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that creates its values on demand and holds each value either strongly or weakly; a value can be switched
 * between the two, so that it can be dropped once nothing else uses it. Thread-safe; values are created while the
 * map's lock is held, and {@link #initialValue(Object)} may call back into the map on the same thread.
 *
 * @param <K> key type
 * @param <V> value type
 */
public abstract class MutableReferenceMap<K, V> {
    /** Each value is either the value itself (strong) or a {@link WeakReference} to it. */
    private final Map<K, Object> entries = new LinkedHashMap<>();

    /**
     * Creates the value for a key that has none.
     *
     * @param key
     *            key of the new value.
     * @return the new value, <code>null</code> to store nothing.
     */
    protected abstract V initialValue(K key);

    /**
     * Gets the value of a key, creating it with {@link #initialValue(Object)} when there is none or its weak
     * reference was cleared. A new value is held strongly.
     *
     * @param key
     *            key of the value.
     * @return the value.
     */
    public synchronized V get(final K key) {
        V value = deref(entries.get(key));
        if (value == null) {
            value = initialValue(key);
            if (value != null) {
                entries.put(key, value);
            }
        }
        return value;
    }

    /**
     * Gets the values held, strongly or weakly and not yet cleared.
     *
     * @return a copy of the live values.
     */
    public synchronized Collection<V> values() {
        List<V> values = new ArrayList<>(entries.size());
        for (Object ref : entries.values()) {
            V value = deref(ref);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Removes every entry.
     */
    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Removes the entries whose weak reference was cleared.
     */
    public synchronized void cleanup() {
        entries.values().removeIf(ref -> deref(ref) == null);
    }

    /**
     * Holds the given value weakly, so that it is dropped once nothing else refers to it.
     *
     * @param value
     *            value held by the map (found by identity); nothing happens when the map does not hold it.
     */
    public synchronized void useWeakReference(final V value) {
        Map.Entry<K, Object> entry = find(value);
        if ((entry != null) && !(entry.getValue() instanceof WeakReference)) {
            entry.setValue(new WeakReference<>(value));
        }
    }

    /**
     * Holds the given value strongly again.
     *
     * @param value
     *            value held by the map (found by identity); nothing happens when the map does not hold it.
     */
    public synchronized void useStrongReference(final V value) {
        Map.Entry<K, Object> entry = find(value);
        if (entry != null) {
            entry.setValue(value);
        }
    }

    private Map.Entry<K, Object> find(final V value) {
        if (value == null) {
            return null;
        }
        for (Map.Entry<K, Object> entry : entries.entrySet()) {
            if (deref(entry.getValue()) == value) {
                return entry;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private V deref(final Object ref) {
        if (ref instanceof WeakReference) {
            return ((WeakReference<V>) ref).get();
        }
        return (V) ref;
    }
}

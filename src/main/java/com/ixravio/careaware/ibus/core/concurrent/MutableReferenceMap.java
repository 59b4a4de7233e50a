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
 */
public abstract class MutableReferenceMap<K, V> {
    /** Each value is either the value itself (strong) or a {@link WeakReference} to it. */
    private final Map<K, Object> entries = new LinkedHashMap<>();

    /** Creates the value for a key that has none. */
    protected abstract V initialValue(K key);

    /** Gets the value of a key, creating it (held strongly) when there is none or its weak reference was cleared. */
    public synchronized V get(K key) {
        V value = deref(entries.get(key));
        if (value == null) {
            value = initialValue(key);
            entries.put(key, value);
        }
        return value;
    }

    /** Gets a copy of the values held, strongly or weakly and not yet cleared. */
    public synchronized Collection<V> values() {
        List<V> values = new ArrayList<>();
        for (Object ref : entries.values()) {
            V value = deref(ref);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /** Removes every entry. */
    public synchronized void clear() {
        entries.clear();
    }

    /** Removes the entries whose weak reference was cleared. */
    public synchronized void cleanup() {
        entries.values().removeIf(ref -> deref(ref) == null);
    }

    /** Holds a value of the map weakly, so that it is dropped once nothing else refers to it. */
    public synchronized void useWeakReference(V value) {
        Map.Entry<K, Object> entry = find(value);
        if (entry != null) {
            entry.setValue(new WeakReference<>(value));
        }
    }

    /** Holds a value of the map strongly again. */
    public synchronized void useStrongReference(V value) {
        Map.Entry<K, Object> entry = find(value);
        if (entry != null) {
            entry.setValue(value);
        }
    }

    /** Finds the entry of a value by identity. */
    private Map.Entry<K, Object> find(V value) {
        for (Map.Entry<K, Object> entry : entries.entrySet()) {
            if (deref(entry.getValue()) == value) {
                return entry;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private V deref(Object ref) {
        return ref instanceof WeakReference ? ((WeakReference<V>) ref).get() : (V) ref;
    }
}

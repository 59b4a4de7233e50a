package com.ixravio.careaware.ibus.connection.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A handler subscribed to one or more channels, optionally filtered on message properties.
 */
public abstract class AbstractSubscription {
    private final Object handler;
    private final List<String> channels;
    private volatile Map<String, Set<String>> filters = new LinkedHashMap<>();

    protected AbstractSubscription(Object handler, String... channels) {
        this.handler = handler;
        this.channels = Collections.unmodifiableList(Arrays.asList(channels));
    }

    /** The handler that gets what arrives. */
    public Object getHandler() {
        return handler;
    }

    /** The channels subscribed to. */
    public List<String> getChannels() {
        return channels;
    }

    /** Property filters: only payloads whose property has one of the values arrive (any value when empty). */
    public Map<String, Set<String>> getFilters() {
        return Collections.unmodifiableMap(filters);
    }

    /** Adds a filter: the property must have one of the values (or any value when none are given). */
    public synchronized void addFilter(String property, String... values) {
        Map<String, Set<String>> copy = new LinkedHashMap<>(filters);
        copy.put(property, new LinkedHashSet<>(Arrays.asList(values)));
        filters = copy;
    }

    /** Puts a filter before the others. */
    synchronized void addFirstFilter(String property, String value) {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        copy.put(property, Collections.singleton(value));
        copy.putAll(filters);
        filters = copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[channels=" + channels + ", filters=" + filters + "]";
    }
}

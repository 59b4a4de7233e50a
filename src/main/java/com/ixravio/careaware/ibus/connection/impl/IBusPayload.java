package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.serialize.impl.RawBytesSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of everything that travels on the bus (messages, requests and replies): the payload bytes, their
 * encoding and string properties.
 */
public abstract class IBusPayload {
    /** Property that carries the encoding of the payload bytes. */
    public static final String ENCODING_PROPERTY = "PROTOCAL_ENCODING_PARAM";
    /** Encoding of a payload given as a String. */
    public static final String RAW_STRING = "RawString";
    /** Encoding of a payload given as bytes. */
    public static final String RAW_BYTES = "RawBytes";

    private final byte[] bytes;
    private final Map<String, String> properties;

    protected IBusPayload(Builder<?> builder) {
        this.bytes = builder.bytes;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.properties));
    }

    /** The property's value, or null. */
    public String getProperty(String key) {
        return properties.get(key);
    }

    /** The property's value, or the default when it is absent. */
    public String getProperty(String key, String defaultValue) {
        String value = properties.get(key);
        return value == null ? defaultValue : value;
    }

    /** The property's value as an int, or the default when it is absent or not a number. */
    public int getProperty(String key, int defaultValue) {
        return IBusUtils.parseInt(properties.get(key), defaultValue);
    }

    /** The property's value as a long, or the default when it is absent or not a number. */
    public long getProperty(String key, long defaultValue) {
        try {
            return Long.parseLong(properties.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** All properties, unmodifiable. */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** Encoding of the payload bytes, or null when there is none. */
    public String getEncoding() {
        return properties.get(ENCODING_PROPERTY);
    }

    /** The payload bytes, or null. */
    public byte[] getBytes() {
        return bytes;
    }

    /** Time to live in milliseconds (0 for no expiry). */
    public long getTimeToLive() {
        return getProperty("IBUS_TTL", 0L);
    }

    /** JMS priority, 0 to 9. */
    public int getPriority() {
        return getProperty("IBUS_PRIORITY", 4);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }

    /**
     * Builder of payloads.
     *
     * @param <B> the builder's own type
     */
    public abstract static class Builder<B extends Builder<B>> {
        private byte[] bytes;
        private final Map<String, String> properties = new LinkedHashMap<>();

        /** Starts from a payload object: null, a String or a byte array. */
        protected Builder(Object payload) {
            if (payload instanceof String) {
                payload(RawStringSerializer.getBytes((String) payload), RAW_STRING);
            } else if (payload instanceof byte[]) {
                payload(RawBytesSerializer.INSTANCE.copy((byte[]) payload), RAW_BYTES);
            } else if (payload != null) {
                throw new IllegalArgumentException("Unsupported payload type " + payload.getClass().getName());
            }
        }

        /** Starts from a copy of another payload. */
        protected Builder(IBusPayload source) {
            this.bytes = source.bytes;
            this.properties.putAll(source.properties);
        }

        /** Sets the payload bytes and their encoding. */
        public B payload(byte[] bytes, String encoding) {
            this.bytes = bytes;
            return property(ENCODING_PROPERTY, encoding);
        }

        /** Sets a property; a null value removes it. */
        @SuppressWarnings("unchecked")
        public B property(String key, String value) {
            if (value == null) {
                properties.remove(key);
            } else {
                properties.put(key, value);
            }
            return (B) this;
        }

        /** Builds the payload. */
        public abstract IBusPayload build();
    }
}

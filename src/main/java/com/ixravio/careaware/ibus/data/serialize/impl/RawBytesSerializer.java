package com.ixravio.careaware.ibus.data.serialize.impl;

/**
 * Handles payloads that are raw bytes.
 */
public final class RawBytesSerializer {
    /** The shared instance. */
    public static final RawBytesSerializer INSTANCE = new RawBytesSerializer();

    private RawBytesSerializer() {
    }

    /** Copies a payload, so that the copy shares no state with the original. */
    public byte[] copy(byte[] bytes) {
        return bytes.clone();
    }
}

package com.ixravio.careaware.ibus.data.serialize.impl;

/**
 * Handles payloads that are raw bytes.
 */
public final class RawBytesSerializer {
    /** The shared instance. */
    public static final RawBytesSerializer INSTANCE = new RawBytesSerializer();

    private RawBytesSerializer() {
    }

    /**
     * Copies a payload, so that the copy shares no state with the original.
     *
     * @param bytes
     *            payload to copy, may be <code>null</code>.
     * @return a new array with the same bytes, or <code>null</code> for <code>null</code>.
     */
    public byte[] copy(final byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }
}

package com.ixravio.careaware.ibus.data.serialize.impl;

import java.nio.charset.StandardCharsets;

/**
 * Converts payloads that are text to and from their UTF-8 bytes.
 */
public final class RawStringSerializer {
    private RawStringSerializer() {
    }

    /**
     * @param text
     *            text to encode, may be <code>null</code>.
     * @return the UTF-8 bytes of the text, or <code>null</code> for <code>null</code>.
     */
    public static byte[] getBytes(final String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param bytes
     *            UTF-8 bytes to decode, may be <code>null</code>.
     * @return the text, or <code>null</code> for <code>null</code>.
     */
    public static String getString(final byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}

package com.ixravio.careaware.ibus.data.serialize.impl;

import java.nio.charset.StandardCharsets;

/**
 * Converts payloads that are text to and from their UTF-8 bytes; null stays null.
 */
public final class RawStringSerializer {
    private RawStringSerializer() {
    }

    /** The UTF-8 bytes of the text. */
    public static byte[] getBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The text of the UTF-8 bytes. */
    public static String getString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}

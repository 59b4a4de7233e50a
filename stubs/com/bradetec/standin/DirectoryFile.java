/* Stand-in for the SonicMQ client (not the real product): one file of the in-memory Sonic FS. */
package com.bradetec.standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored file: element type and version, attributes, meta attributes and content. Immutable.
 */
public final class DirectoryFile {
    private final String type;
    private final String version;
    private final HashMap<String, Object> attributes;
    private final HashMap<String, String> meta;
    private final byte[] content;
    private final long stored = System.currentTimeMillis();

    /**
     * @param type element type (e.g. MF_FILE)
     * @param version element version
     * @param attributes element attributes (copied)
     * @param meta meta attributes (copied)
     * @param content the content (not copied: the caller hands it over)
     */
    public DirectoryFile(final String type, final String version, final Map<String, Object> attributes,
            final Map<String, String> meta, final byte[] content) {
        this.type = type;
        this.version = version;
        this.attributes = new HashMap<>(attributes);
        this.meta = new HashMap<>(meta);
        this.content = content;
    }

    /**
     * @return the element type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the element version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return a copy of the attributes
     */
    public HashMap<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }

    /**
     * @return a copy of the meta attributes
     */
    public HashMap<String, String> getMeta() {
        return new HashMap<>(meta);
    }

    /**
     * @return a stream over the content
     */
    public InputStream openContent() {
        return new ByteArrayInputStream(content);
    }

    /**
     * @param name attribute name
     * @param fallback value when the attribute is not a number
     * @return the attribute as a long
     */
    public long getLong(final String name, final long fallback) {
        final Object value = attributes.get(name);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /**
     * @return when this version of the file was stored
     */
    public long getStored() {
        return stored;
    }

    /**
     * @return the content length
     */
    public int getContentLength() {
        return content.length;
    }

    /**
     * @param more meta attributes to add or replace
     * @return a copy of this file with those meta attributes
     */
    public DirectoryFile withMeta(final Map<String, String> more) {
        final HashMap<String, String> merged = new HashMap<>(meta);
        merged.putAll(more);
        return new DirectoryFile(type, version, attributes, merged, content);
    }
}

/* Stand-in for the SonicMQ client (not the real product): one file of the in-memory Sonic FS. */
package com.bradetec.standin;

import java.util.Map;

/** A stored file; only its meta attributes are changed in place. */
public record DirectoryFile(String type, String version, Map<String, Object> attributes, Map<String, String> meta,
        byte[] content) {
    /** A numeric attribute, or 0. */
    public long number(String name) {
        return attributes.get(name) instanceof Number number ? number.longValue() : 0;
    }
}

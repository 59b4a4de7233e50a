/* Stand-in for the SonicMQ client (not the real product): details of a Sonic FS file or folder. */
package com.bradetec.mx.config.util;

/** Components are named as the API's getters; times in epoch millis. */
public record SonicFSFile(String getFullName, boolean isFile, long getCreationTimestamp, long getLastModified,
        long getSize) {
    public String getName() {
        return getFullName().substring(getFullName().lastIndexOf('/') + 1);
    }
}

/* Stand-in for the SonicMQ client (not the real product): details of a Sonic FS file or folder. */
package com.bradetec.mx.config.util;

/**
 * A file or folder of the Sonic FS, as it was when listed.
 */
public class SonicFSFile {
    private final String fullName;
    private final boolean file;
    private final long creationTimestamp;
    private final long lastModified;
    private final long size;

    SonicFSFile(final String fullName, final boolean file, final long creationTimestamp, final long lastModified,
            final long size) {
        this.fullName = fullName;
        this.file = file;
        this.creationTimestamp = creationTimestamp;
        this.lastModified = lastModified;
        this.size = size;
    }

    /**
     * @return true for a file, false for a folder
     */
    public boolean isFile() {
        return file;
    }

    /**
     * @return the last name of the path ("" for the root)
     */
    public String getName() {
        return fullName.substring(fullName.lastIndexOf('/') + 1);
    }

    /**
     * @return the full path, e.g. {@code /a/b/f.txt}
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return creation time (epoch millis)
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * @return last modification time (epoch millis)
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return size in bytes (0 for a folder)
     */
    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return (file ? "file " : "folder ") + fullName + (file ? " (" + size + " bytes)" : "");
    }
}

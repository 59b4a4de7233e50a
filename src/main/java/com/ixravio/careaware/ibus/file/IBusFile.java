package com.ixravio.careaware.ibus.file;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.File;

/**
 * Represents a specific File on the Bus.
 *
 * @see IBusFileSystem
 */
public class IBusFile {
    private static final I18N I18N = I18NFactory.createI18N(IBusFile.class);

    private final String name;
    private final String fullPath;
    private final long creationDateTime;
    private final long lastModifiedDateTime;
    private final long size;

    /**
     * Constructor for IBusFile.
     *
     * @param fullyQualifiedName the fully qualified name of the file
     */
    public IBusFile(String fullyQualifiedName) {
        // Unknown creation time, modification time and size are all -1. Because equals and
        // hashCode compare these values, a name-only file equals only another name-only file with
        // the same path.
        this(fullyQualifiedName, -1l, -1l, -1l);
    }

    /**
     * Constructor for IBusFile.
     *
     * @param fullyQualifiedName the name of the file
     * @param creationDateTime   time file was created
     * @param lastModifiedDateTime   time file was last modified
     * @param size               size of file in bytes
     */
    public IBusFile(String fullyQualifiedName, long creationDateTime, long lastModifiedDateTime, long size) {
        // Only null is rejected here. Any other string, including one with no '/', is stored as
        // the full path.
        if (fullyQualifiedName == null) {
            throw new IllegalArgumentException(I18N.translate("error.null", "Name cannot be null or empty"));
        }

        this.fullPath = fullyQualifiedName;
        // The name is the last path segment, so "/a/b/c.txt" gives "c.txt".
        this.name = new File(fullyQualifiedName).getName();
        this.creationDateTime = creationDateTime;
        this.lastModifiedDateTime = lastModifiedDateTime;
        this.size = size;
    }

    /**
     * Name of file
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Full name of file (including full path)
     *
     * @return the full path
     */
    public String getFullName() {
        return this.fullPath;
    }

    /**
     * Get the parent path of this file.
     */
    public String getParentPath() {
        // A trailing '/' is dropped first, so a directory path yields its own parent. "/a/b/"
        // gives "/a/" and "/a/b/c.txt" gives "/a/b/". A path whose only '/' is the first
        // character, like "/a", gives "".
        String temp = (fullPath.endsWith("/")) ? fullPath.substring(0, fullPath.length() - 1) : fullPath;
        int idx = temp.lastIndexOf('/');
        return idx > 0 ? temp.substring(0, idx + 1) : "";
    }

    /**
     * get the creation date and time of the file
     *
     * @return the time
     */
    public long getCreationDateTime() {
        return creationDateTime;
    }

    /**
     * get the last modified date and time of the file
     *
     * @return the time
     */
    public long getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    /**
     * size of file
     *
     * @return size in bytes
     */
    public long getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals; keep the two in step.
        return IBusUtils.hashCode(fullPath, creationDateTime, lastModifiedDateTime, size);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        IBusFile that = (IBusFile) obj;
        return IBusUtils.equal(fullPath, that.fullPath)
                && (creationDateTime == that.creationDateTime)
                && (lastModifiedDateTime == that.lastModifiedDateTime)
                && (size == that.size);
    }

    @Override
    public String toString() {
        return "IBusFile[name=" + name + ", full name=" + fullPath + ", create=" + creationDateTime + ", last modified=" + lastModifiedDateTime + ", size=" + size + "]";
    }
}

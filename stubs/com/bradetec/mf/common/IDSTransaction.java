/* Stand-in for the SonicMQ client (not the real product): a Directory Service transaction, applied
 * all at once by DirectoryServiceProxy.executeTransaction. */
package com.bradetec.mf.common;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Changes to the Sonic FS, applied together or not at all.
 */
public interface IDSTransaction {
    /**
     * Creates or updates the file element with the update's attributes and the stream's bytes as content
     * (read now). Missing parent folders are created.
     *
     * @param update the element update ({@link IDirElement#doneUpdate()})
     * @param content the content
     * @throws IOException when the stream cannot be read
     */
    void addAttachBlob(IDirElement update, InputStream content) throws IOException;

    /**
     * Adds or replaces meta attributes of a file.
     *
     * @param name the file's full name
     * @param attributes the meta attributes
     */
    void addSetAttributes(String name, HashMap<String, String> attributes);
}

/* Stand-in for the SonicMQ client (not the real product): a Directory Service transaction, applied
 * by DirectoryServiceProxy.executeTransaction under the service's lock. */
package com.bradetec.mf.common;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public interface IDSTransaction {
    /** Creates or updates a file and its missing folders. */
    void addAttachBlob(IDirElement update, InputStream content) throws IOException;

    /** Adds or replaces meta attributes of a file. */
    void addSetAttributes(String name, HashMap<String, String> attributes);
}

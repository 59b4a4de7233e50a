/* Stand-in for the SonicMQ client (not the real product): an element (e.g. a file) of the Directory
 * Service. */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * A directory element: identity and attributes. Changing the attributes changes this copy only;
 * {@link #doneUpdate()} gives the update a transaction stores.
 */
public interface IDirElement {
    /**
     * @return name, type and version
     */
    IElementIdentity getIdentity();

    /**
     * @return the attributes (live: setters change this element)
     */
    IAttributeSet getAttributes();

    /**
     * @return the update: a snapshot of this element as it is now
     */
    IDirElement doneUpdate();
}

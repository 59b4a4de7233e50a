/* Stand-in for the SonicMQ client (not the real product): an element (e.g. a file) of the Directory
 * Service. */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IAttributeSet;

/** Setting attributes changes this copy only; doneUpdate() gives the update to store. */
public interface IDirElement {
    IElementIdentity getIdentity();

    IAttributeSet getAttributes();

    IDirElement doneUpdate();
}

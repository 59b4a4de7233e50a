/* Stand-in for the SonicMQ client (not the real product): the identity of a directory element. */
package com.bradetec.mf.common.dirconfig;

/**
 * Name, type and version of an element.
 */
public interface IElementIdentity {
    /**
     * @return the full name (e.g. {@code /a/b/file.txt})
     */
    String getName();

    /**
     * @return the type (e.g. {@code MF_FILE})
     */
    String getType();

    /**
     * @return the element version
     */
    String getVersion();
}

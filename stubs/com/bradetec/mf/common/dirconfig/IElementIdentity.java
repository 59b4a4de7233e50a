/* Stand-in for the SonicMQ client (not the real product): the identity of a directory element. */
package com.bradetec.mf.common.dirconfig;

public interface IElementIdentity {
    String getName();

    String getType();

    String getVersion();
}

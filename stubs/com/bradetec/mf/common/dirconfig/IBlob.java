/* Stand-in for the SonicMQ client (not the real product): the content of a Sonic FS file. */
package com.bradetec.mf.common.dirconfig;

import java.io.InputStream;

public interface IBlob {
    InputStream getBlobStream();
}

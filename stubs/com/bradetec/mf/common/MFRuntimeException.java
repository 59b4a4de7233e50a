/* Stand-in for the SonicMQ client (not the real product): failure of a request to the Directory
 * Service (e.g. the service cannot be reached). */
package com.bradetec.mf.common;

public class MFRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MFRuntimeException(String message) {
        super(message);
    }
}

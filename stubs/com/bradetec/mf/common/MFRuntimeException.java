/* Stand-in for the SonicMQ client (not the real product): failure of a request to the Directory
 * Service (e.g. the service cannot be reached). */
package com.bradetec.mf.common;

/**
 * A request to the management framework failed.
 */
public class MFRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public MFRuntimeException(final String message) {
        super(message);
    }
}

/* Stand-in for the SonicMQ client (not the real product): failure of a management proxy request. */
package com.bradetec.mf.mgmtapi.runtime;

/**
 * A management request failed (no such component, connector not connected, or the request itself).
 */
public class ProxyRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public ProxyRuntimeException(final String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause why
     */
    public ProxyRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the SonicMQ client (not the real product): failure of a management proxy request. */
package com.bradetec.mf.mgmtapi.runtime;

public class ProxyRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProxyRuntimeException(String message) {
        super(message);
    }

    public ProxyRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the SonicMQ client (not the real product): error codes carried by JMSExceptions. */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Error codes of the SonicMQ client, as carried by {@link JMSException#getErrorCode()}.
 */
public final class ErrorCodes
{
    /** The connection to the broker was lost. */
    public static final int ERR_CONNECTION_DROPPED = -5;

    private ErrorCodes()
    {
    }

    /**
     * @param ex an exception, may be null
     * @param code an error code
     * @return whether the exception's error code is that code
     */
    public static boolean testException(JMSException ex, int code)
    {
        return ex != null && String.valueOf(code).equals(ex.getErrorCode());
    }
}

/* Stand-in for the SonicMQ client (not the real product): error codes carried by JMSExceptions. */
package progress.message.jclient;

import javax.jms.JMSException;

/** Error codes of the SonicMQ client, as carried by {@link JMSException#getErrorCode()}. */
public final class ErrorCodes
{
    public static final int ERR_CONNECTION_DROPPED = -5;

    private ErrorCodes()
    {
    }

    public static boolean testException(JMSException ex, int code)
    {
        return String.valueOf(code).equals(ex.getErrorCode());
    }
}

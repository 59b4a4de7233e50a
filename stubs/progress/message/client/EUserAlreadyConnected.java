/* Stand-in for the SonicMQ client (not the real product): the error for a client id already connected to the
   broker. */
package progress.message.client;

import javax.jms.JMSException;

/** Thrown when a connection's client id is already in use on the broker. */
public class EUserAlreadyConnected extends JMSException
{
    private static final long serialVersionUID = 1L;

    public EUserAlreadyConnected(String reason)
    {
        super(reason);
    }
}

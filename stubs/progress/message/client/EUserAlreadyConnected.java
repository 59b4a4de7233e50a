/* Stand-in for the SonicMQ client (not the real product): the error for a client id already connected to the
   broker. */
package progress.message.client;

import javax.jms.JMSException;

/**
 * Thrown when a connection is refused because its client id is already in use on the broker.
 */
public class EUserAlreadyConnected extends JMSException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param reason the description of the refusal
     */
    public EUserAlreadyConnected(String reason)
    {
        super(reason);
    }
}

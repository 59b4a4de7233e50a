/* Stand-in for the SonicMQ client (not the real product): listener for messages the broker rejected. */
package progress.message.jclient;

import javax.jms.JMSException;

/** Told about a message the broker rejected. */
@FunctionalInterface
public interface RejectionListener
{
    void onRejectedMessage(javax.jms.Message msg, JMSException ex);
}
